/*
 * Builds a KeyMap of Consumer-page usages from a raw HID report descriptor, then uses it to find
 * which usages each input report presses and to turn them into Android media key codes or display
 * names. parseDescriptor must run first. The returned KeyMap holds the only state: the usage list
 * and the array or bitmap flag. keyCodeFor and nameOf are stateless lookups applied to the usages
 * that come out.
 */
package io.github.lantevik.cardeck.input

import android.view.KeyEvent

/**
 * USB HID Consumer 多媒体键表 —— 从 HID 描述符提取 Consumer usage 列表，
 * 再按输入报告取出实际被按下的 usage。
 */
object ConsumerKeys {

    private const val USAGE_PAGE_CONSUMER = 0x0000_0C
    /** 描述符里的 usage 映射（索引 → USB Consumer 使用码）。 */
    class KeyMap(
        /** `descriptorIndex → USB Consumer Usage` 映射，index 0 = 第一个 Usage 标签 */
        val usages: List<Int>,
        /** 是否 in Usage Array 模式（否则按 Usage Bitmap 模式读输入报告字节） */
        val isArray: Boolean,
        /** Array 模式下报告值的起点（描述符的 Logical Minimum）：该值对应 index 0 */
        val logicalMinimum: Int,
    ) {
        /**
         * 把报告里的单个值换算成 usage；0 表示无按键。
         */
        fun usageFor(reportValue: Int): Int? {
            // A zero value means no key in both modes. In array mode, with usages [0xB5, 0xB6] and
            // Logical Minimum 1, a value of 1 gives 0xB5; an index past the end or a zero entry
            // gives null.
            if (reportValue == 0) return null
            return if (isArray) {
                // Array 模式下值减 Logical Minimum 即为槽索引
                val slot = reportValue - logicalMinimum
                usages.getOrNull(slot)?.takeIf { it != 0 }
            } else {
                // Bitmap 模式下原值即为 usage
                reportValue
            }
        }

        /**
         * Array mode reads only the first byte, so at most one usage comes back. In bitmap mode,
         * usage i is read from bit i % 8 of byte i / 8. With usages [0xB5, 0xB6, 0xCD] and report
         * [0x05], the result is [0xB5, 0xCD].
         */
        fun usagesFor(report: ByteArray): List<Int> {
            if (report.isEmpty()) return emptyList()
            return if (isArray) {
                val v = report[0].toInt() and 0xFF
                listOfNotNull(usageFor(v))
            } else {
                // 逐位遍历：第 i 个 usage 对应报告第 i 位
                usages.mapIndexedNotNull { i, u ->
                    val byteIdx = i / 8
                    if (byteIdx >= report.size || u == 0) {
                        null
                    } else {
                        val bit = (report[byteIdx].toInt() shr (i % 8)) and 1
                        if (bit == 1) u else null
                    }
                }
            }
        }
    }

    /**
     * 从原始 HID 描述符字节提取 ConsumerKey 槽位映射。
     * 失败返回 null。
     */
    fun parseDescriptor(descriptor: ByteArray): KeyMap? {
        // i is the cursor that readItem advances. Array mode is assumed until an Input item says
        // otherwise.
        var i = 0
        var currentUsagePage = 0
        var inConsumerCollection = false
        var consumerPageSeen = false
        val usages = mutableListOf<Int>()
        var isArrayMode = true
        var logicalMinimum = 0

        // Decodes one short item: prefix bits 0-1 give the size (code 3 means 4 bytes), bits 2-3
        // the type and bits 4-7 the tag, with data read little-endian. For example, 0x05 0x0C is a
        // Global Usage Page item with value 0x0C. Data running past the end returns null and stops
        // the walk.
        fun readItem(): Triple<Int, Int, Int>? {
            if (i >= descriptor.size) return null
            val prefix = descriptor[i].toInt() and 0xFF
            val sizeCode = prefix and 0x03
            val type = (prefix shr 2) and 0x03
            val tag = (prefix shr 4) and 0x0F
            val size = when (sizeCode) { 0 -> 0; 1 -> 1; 2 -> 2; else -> 4 }
            if (i + 1 + size > descriptor.size) return null
            var data = 0
            for (k in 0 until size) {
                data = data or ((descriptor[i + 1 + k].toInt() and 0xFF) shl (k * 8))
            }
            i += 1 + size
            return Triple(type, tag, data)
        }

        while (i < descriptor.size) {
            val (type, tag, payloadInt) = readItem() ?: break

            when {
                // Global · Usage Page
                type == 1 && tag == 0 -> {
                    currentUsagePage = payloadInt
                    if (currentUsagePage == USAGE_PAGE_CONSUMER) consumerPageSeen = true
                }
                // Global · Logical Minimum: the report value of an array's first usage
                type == 1 && tag == 1 -> logicalMinimum = payloadInt
                // Global · Logical Maximum (ignored)
                type == 1 && tag == 2 -> {}
                // Local · USAGE → push into usages
                type == 2 && tag == 0 -> {
                    // Usages are recorded only after a Consumer collection opens, so the usage
                    // just before that COLLECTION item is not kept.
                    if (inConsumerCollection && consumerPageSeen) {
                        usages += payloadInt
                    }
                }
                // Main · COLLECTION
                type == 0 && tag == 0xA -> {
                    if (!inConsumerCollection && currentUsagePage == USAGE_PAGE_CONSUMER) {
                        inConsumerCollection = true
                    }
                }
                // Main · END_COLLECTION
                type == 0 && tag == 0xC -> {
                    // The first END_COLLECTION after recording starts returns the map, even when
                    // it is empty.
                    if (inConsumerCollection) {
                        return KeyMap(usages, isArrayMode, logicalMinimum)
                    }
                }
                // Main · INPUT → 确定是否 array 模式（bit 1 = 0 → array）
                type == 0 && tag == 0x8 -> {
                    val flags = payloadInt
                    // Constant (padding) Input items leave the mode unchanged. Otherwise, bit 1
                    // clear means array mode. The last such item before the return decides the
                    // mode.
                    if ((flags and 0x01) == 0) { // not constant
                        isArrayMode = (flags and 0x02) == 0 // 位 1 = 0 → array
                    }
                }
            }
        }
        // This is reached only if no Consumer collection was closed.
        return if (consumerPageSeen && usages.isNotEmpty()) KeyMap(usages, isArrayMode, logicalMinimum) else null
    }

    /**
     * USB HID Consumer Usage → Android KeyEvent keyCode。
     * 未知码返回 [KeyEvent.KEYCODE_UNKNOWN]。
     */
    fun keyCodeFor(usage: Int): Int = when (usage) {
        // Usages outside these seven, including 0xBC, give KEYCODE_UNKNOWN.
        0xB0 -> KeyEvent.KEYCODE_MEDIA_PLAY
        0xB1 -> KeyEvent.KEYCODE_MEDIA_PAUSE
        0xB3 -> KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
        0xB4 -> KeyEvent.KEYCODE_MEDIA_REWIND
        0xB5 -> KeyEvent.KEYCODE_MEDIA_NEXT
        0xB6 -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
        0xB7 -> KeyEvent.KEYCODE_MEDIA_STOP
        else -> KeyEvent.KEYCODE_UNKNOWN
    }

    /** Usage 码 → 给 UI 显示的中文名（兜底显示 0xXX）。 */
    fun nameOf(usage: Int): String = when (usage) {
        0xB0 -> "播放"
        0xB1 -> "暂停"
        0xB5 -> "下一首"
        0xB6 -> "上一首"
        0xB3 -> "快进"
        0xB4 -> "快退"
        0xB7 -> "停止"
        0xBC -> "循环"
        else -> "未知(0x%02x)".format(usage)
    }
}
