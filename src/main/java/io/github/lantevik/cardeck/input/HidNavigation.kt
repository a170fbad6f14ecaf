/*
 * Turns raw HID input reports from navigation devices into lists of Android key codes for the
 * caller to inject. handle filters devices with isNavigationDevice, which walks the descriptor
 * through scan. It then sends single-byte hat reports to parseHat and all other reports to
 * parseWheelAndButtons. Both parsers keep per-uuid state in lastHat and lastButtonMask, so only
 * changes emit keys and each device's reports must arrive in order under one uuid.
 */
package io.github.lantevik.cardeck.input

import android.util.Log
import android.view.KeyEvent
import kotlin.math.abs

/**
 * HID 导航设备 → Android KeyEvent。
 *
 * 设计原则：只转译明确 HID 语义（hat 方向、滚轮步进、按钮位掩码）。
 */
object HidNavigation {

    /** 为 true 时把原始 HID 报告写入日志 */
    @Volatile
    var rawLogEnabled: Boolean = false

    // 每个设备上次见到的状态，用于边沿检测
    private val lastHat = HashMap<String, Int>()
    /**
     * A missing entry counts as all buttons released.
     */
    private val lastButtonMask = HashMap<String, Int>()

    // USB HID Usage Page 常量
    private const val PAGE_DIGITIZER = 0x0D
    private const val PAGE_BUTTON = 0x09

    /** 判定设备是导航设备还是触摸屏；触摸屏一律排除。 */
    fun isNavigationDevice(descriptor: ByteArray?): Boolean {
        // Any Digitizer page rejects the device. Otherwise it needs the Generic Desktop page and a
        // Wheel or Hat Switch usage, and hasUsage matches the usage value under any page.
        if (descriptor == null || descriptor.isEmpty()) return false
        if (hasPage(descriptor, PAGE_DIGITIZER)) return false   // 触摸/数位板排除
        return hasPage(descriptor, PAGE_GENERIC_DESKTOP) &&
            (hasUsage(descriptor, USAGE_WHEEL) || hasUsage(descriptor, USAGE_HAT_SWITCH))
    }

    /**
     * 把原始 HID 输入报告字节解析成 KeyCode，由调用方转 KeyEvent + 注入。
     * 空列表 = 不注入（空报告或非导航设备）。
     *
     * 布局策略：
     *  - Hat Switch（单字节报告） → 8 向方向
     *  - 其他                     → 按钮位掩码（按下沿）+ 末字节滚轮步进
     */
    /**
     * [uuid] 用于稳定键 lastHat / lastButtonMask，防止多台导航设备后到的
     * 覆盖先到的状态。
     */
    fun handle(uuid: String, descriptor: ByteArray?, report: ByteArray): List<Int> {
        if (report.isEmpty()) return emptyList()
        // With no descriptor, a report of 2 to 4 bytes is still treated as navigation.
        val isNav = isNavigationDevice(descriptor) || (descriptor == null && report.size in 2..4)
        if (!isNav) return emptyList()

        if (rawLogEnabled) {
            Log.i("CarDeck-HID",
                "HID-RAW uuid=$uuid bytes=${report.joinToString(" ") { "%02X".format(it) }} nav=${isNavigationDevice(descriptor)}")
        }

        // Hat Switch：单字节报告，低 4 位 0x0-0x7 → 8 向，其他 = 松开
        if (descriptor != null && hasUsage(descriptor, USAGE_HAT_SWITCH) && report.size == 1) {
            // A hat device that sends reports longer than one byte falls through to the
            // wheel-and-buttons parser.
            return parseHat(uuid, report[0].toInt() and 0xFF)
        }
        // Wheel + buttons 格式
        //   byte0..N-1 = 按钮位掩码
        //   byte N     = 滚轮 delta（+下/-上）
        return parseWheelAndButtons(uuid, report)
    }

    private fun parseHat(uuid: String, value: Int): List<Int> {
        val dir = value and 0x0F
        val last = lastHat[uuid]
        // Holding a direction emits keys once. Release values (low nibble above 7) are stored too,
        // so the same direction fires again on the next press.
        if (dir == last) return emptyList()
        lastHat[uuid] = dir
        return when (dir) {
            0 -> listOf(KeyEvent.KEYCODE_DPAD_UP)
            1 -> listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT)
            2 -> listOf(KeyEvent.KEYCODE_DPAD_RIGHT)
            3 -> listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
            4 -> listOf(KeyEvent.KEYCODE_DPAD_DOWN)
            5 -> listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
            6 -> listOf(KeyEvent.KEYCODE_DPAD_LEFT)
            7 -> listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT)
            else -> emptyList()   // 其他值 = 松开，不注入
        }
    }

    private fun parseWheelAndButtons(uuid: String, report: ByteArray): List<Int> {
        val out = ArrayList<Int>(3)
        // 解析按钮位图：除末字节外的前几字节 = 按钮位掩码（最多取 2 字节）。
        val btnBytes = if (report.size >= 2) report.size - 1 else report.size
        var mask = 0
        for (i in 0 until btnBytes.coerceAtMost(2)) {
            mask = mask or ((report[i].toInt() and 0xFF) shl (i * 8))
        }
        val last = lastButtonMask[uuid] ?: 0
        // Held buttons do not repeat, and releases emit nothing.
        val rising = mask and last.inv()   // ↑ 沿 = 刚按下
        lastButtonMask[uuid] = mask

        if (rising != 0) {
            // bit0 = 确认，bit1..4 = 上/下/左/右，bit5 = 返回
            if ((rising and (1 shl 0)) != 0) out += KeyEvent.KEYCODE_DPAD_CENTER
            if ((rising and (1 shl 1)) != 0) out += KeyEvent.KEYCODE_DPAD_UP
            if ((rising and (1 shl 2)) != 0) out += KeyEvent.KEYCODE_DPAD_DOWN
            if ((rising and (1 shl 3)) != 0) out += KeyEvent.KEYCODE_DPAD_LEFT
            if ((rising and (1 shl 4)) != 0) out += KeyEvent.KEYCODE_DPAD_RIGHT
            if ((rising and (1 shl 5)) != 0) out += KeyEvent.KEYCODE_BACK
        }

        // 滚轮：末字节 = delta（signed），正值 = 下，负值 = 上；
        // 每格生成一次按键，最多 5 次。
        if (report.size >= 2) {
            // For example, report [0x03, 0xFE] from a released state gives CENTER and UP, then
            // 0xFE reads as -2 and adds two more UP keys. A delta of -128 is capped at five keys.
            val delta = report[report.size - 1].toInt()   // signed
            if (delta != 0) {
                val step = if (delta > 0) KeyEvent.KEYCODE_DPAD_DOWN else KeyEvent.KEYCODE_DPAD_UP
                val steps = abs(delta).coerceAtMost(5)
                repeat(steps) { out += step }
            }
        }
        return out
    }

    // ---------------------------------------------------------------------
    // HID descriptor walker —— 只处理 short items。

    private const val PAGE_GENERIC_DESKTOP = 0x01
    private const val USAGE_WHEEL = 0x38
    private const val USAGE_HAT_SWITCH = 0x39

    private fun hasPage(descriptor: ByteArray, page: Int): Boolean = scan(descriptor) { t, tag, data ->
        t == 0x1 /*Global*/ && tag == 0 && bytesToInt(data) == page
    }

    private fun hasUsage(descriptor: ByteArray, usage: Int): Boolean = scan(descriptor) { t, tag, data ->
        t == 0x2 /*Local*/ && tag == 0 && bytesToInt(data) == usage
    }

    /**
     * Items are visited in order until the visitor accepts one. A size that runs past the end
     * returns false, so a match inside a truncated tail is missed.
     */
    private fun scan(descriptor: ByteArray, visitor: (type: Int, tag: Int, data: ByteArray) -> Boolean): Boolean {
        var i = 0
        while (i < descriptor.size) {
            val prefix = descriptor[i].toInt() and 0xFF
            val size = when (prefix and 0x03) { 0 -> 0; 1 -> 1; 2 -> 2; else -> 4 }
            val type = (prefix shr 2) and 0x03
            val tag = (prefix shr 4) and 0x0F
            if (i + 1 + size > descriptor.size) return false   // malformed tail
            val data = ByteArray(size) { k -> descriptor[i + 1 + k] }
            if (visitor(type, tag, data)) return true
            i += 1 + size
        }
        return false
    }

    private fun bytesToInt(data: ByteArray): Int {
        var v = 0
        // Little-endian: data [0x34, 0x12] gives 0x1234.
        for (i in data.indices) v = v or ((data[i].toInt() and 0xFF) shl (i * 8))
        return v
    }

    /** 按键码的可读名称，用于 UI 与日志。 */
    fun nameOf(keyCode: Int): String = when (keyCode) {
        // Other codes print as their decimal number.
        KeyEvent.KEYCODE_DPAD_CENTER -> "确认"
        KeyEvent.KEYCODE_DPAD_UP -> "上"
        KeyEvent.KEYCODE_DPAD_DOWN -> "下"
        KeyEvent.KEYCODE_DPAD_LEFT -> "左"
        KeyEvent.KEYCODE_DPAD_RIGHT -> "右"
        KeyEvent.KEYCODE_BACK -> "返回"
        else -> keyCode.toString()
    }
}
