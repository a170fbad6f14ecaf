/*
 * Turns a HID report descriptor into a fixed touch layout, then reads contacts from raw reports
 * with it. fromDescriptor walks the items once with a running bit offset and accepts only shapes
 * whose tip and X/Y fields sit exactly where down, x and y read. Those readers therefore need only
 * a report of length bytes and a slot below slots.
 */
package io.github.lantevik.cardeck.input

/**
 * Touch report layout parsed from a HID report descriptor.
 *
 * [stride] is the byte size of one contact slot: five bytes for the
 * single-slot layout and six for the dual-slot layout. [xMax]/[yMax] are
 * the logical maxima that coordinates are normalised against.
 */
data class TouchReport(
    val slots: Int,
    private val stride: Int,
    private val xMax: Int,
    private val yMax: Int,
) {
    /** Report length in bytes. */
    val length get() = slots * stride

    /** Tip switch of one slot. */
    fun down(report: ByteArray, slot: Int): Boolean =
        report[slot * stride + stride - 5].toInt() and 1 != 0

    /**
     * X starts one byte after the tip byte: in the two-slot layout, slot 1 reads bytes 8 and 9
     * (1*6+6-4).
     */
    fun x(report: ByteArray, slot: Int): Double =
        coordinate(report, slot * stride + stride - 4, xMax)

    fun y(report: ByteArray, slot: Int): Double =
        coordinate(report, slot * stride + stride - 2, yMax)

    /** Reads a 16-bit little-endian value, clamped to and normalised against [max]. */
    private fun coordinate(report: ByteArray, offset: Int, max: Int): Double {
        val raw = (report[offset].toInt() and 0xFF) or ((report[offset + 1].toInt() and 0xFF) shl 8)
        // Out-of-range values saturate: with max 4095, a raw 5000 gives 1.0 and a raw 2048 gives
        // about 0.5.
        return minOf(raw, max).toDouble() / max
    }

    companion object {
        /**
         * Parses [bytes] as a HID report descriptor and returns the touch
         * layout it describes, or null for any shape that is not supported.
         */
        fun fromDescriptor(bytes: ByteArray): TouchReport? {
            var page = 0
            var usage = 0
            var logicalMin = 0
            var logicalMax = 0
            var size = 0
            var count = 0
            // Running bit offset where the next Input field starts; this is the position that
            // tips, xBits and yBits record.
            var bits = 0
            var touchscreen = false
            val tips = mutableListOf<Int>()
            val xBits = mutableMapOf<Int, Int>()
            val yBits = mutableMapOf<Int, Int>()
            var i = 0
            while (i < bytes.size) {
                val prefix = bytes[i++].toInt() and 0xFF
                val length = if (prefix and 0x03 == 0x03) 4 else prefix and 0x03
                if (prefix == 0xFE || i + length > bytes.size) return null
                var data = 0
                for (k in 0 until length) data = data or ((bytes[i++].toInt() and 0xFF) shl (8 * k))
                when (prefix and 0xFC) {
                    0x04 -> page = data
                    0x08 -> usage = data
                    0x14 -> logicalMin = data
                    0x24 -> logicalMax = data
                    0x94 -> count = data
                    0x74 -> size = data
                    0xA0 -> { // Collection
                        // Only a collection opened before any Input field can mark the descriptor
                        // as a touchscreen.
                        if (bits == 0 && page == 0x0D && usage == 0x04 && data == 0x01) {
                            touchscreen = true
                        }
                        usage = 0
                    }
                    0x84, 0xA4, 0xB4 -> return null // report ID, push or pop
                    0x80 -> { // Input
                        if (!touchscreen || size !in 1..16 || count !in 1..96) return null
                        if (data and 0x07 == 0x02 && count == 1) { // exactly: Data,Var,Abs
                            if (page == 0x0D && (usage == 0x33 || usage == 0x42) && size == 1) {
                                tips += bits
                            }
                            if (page == 0x01 && size == 16 && logicalMin == 0 &&
                                logicalMax in 1..65535
                            ) {
                                if (usage == 0x30) xBits[bits] = logicalMax
                                if (usage == 0x31) yBits[bits] = logicalMax
                            }
                        }
                        bits += size * count
                        if (bits > 96) return null
                        // Usage is cleared after each Input and Collection, so every field needs
                        // its own usage item before it.
                        usage = 0
                    }
                }
            }
            // 40 bits is one 5-byte slot and 96 bits is two 6-byte slots; any other total is
            // rejected.
            val (slots, stride) = when (bits) {
                40 -> 1 to 5
                96 -> 2 to 6
                else -> return null
            }
            // Every slot needs its own tip and X/Y on byte boundaries, and all
            // slots must share the same maximum.
            val expectedTips = List(slots) { (it * stride + stride - 5) * 8 }
            // For two slots the expected tips are bits 8 and 56, so X must start at 16 and 64 and
            // Y at 32 and 80; tips is compared as a list, so order and duplicates matter.
            if (tips != expectedTips) return null
            if (xBits.keys != expectedTips.map { it + 8 }.toSet()) return null
            if (yBits.keys != expectedTips.map { it + 24 }.toSet()) return null
            val xMax = xBits.values.first()
            val yMax = yBits.values.first()
            // All slots must share one xMax and one yMax because the layout stores a single pair.
            if (xBits.values.any { it != xMax } || yBits.values.any { it != yMax }) return null
            return TouchReport(slots, stride, xMax, yMax)
        }
    }
}
