/*
 * Tlv8 turns lists of typed byte values into TLV8 bytes and back, with no state beyond its
 * constants. On encoding, each value is cut into fragments of up to 255 bytes, and a separator is
 * placed between two adjacent items of the same type. On decoding, the headers are read in order
 * and a fragment is joined to the previous one only when that earlier fragment was full.
 */
package io.github.lantevik.cardeck.airplay

/**
 * TLV8 — the simple `type:1 + length:1 + value:length` container. Values
 * longer than 255 bytes are split across several consecutive items with
 * the same type; a zero-length item of type 0xFF separates two genuinely
 * distinct items that would otherwise collapse when re-parsed.
 */
object Tlv8 {

    const val TYPE_METHOD = 0x00
    const val TYPE_IDENTIFIER = 0x01
    const val TYPE_SALT = 0x02
    const val TYPE_PUBLIC_KEY = 0x03
    const val TYPE_PROOF = 0x04
    const val TYPE_ENCRYPTED_DATA = 0x05
    const val TYPE_STATE = 0x06
    const val TYPE_ERROR = 0x07
    const val TYPE_SIGNATURE = 0x0A

    private const val SEPARATOR_TYPE = 0xFF
    private const val MAX_FRAGMENT = 255

    /**
     * Because value is a ByteArray, the generated equals compares arrays by identity, not by their
     * contents.
     */
    data class Item(val type: Int, val value: ByteArray)

    /** Encode a list of items to a TLV8 byte array. */
    fun encode(items: List<Item>): ByteArray {
        val chunks = mutableListOf<ByteArray>()
        var lastType: Int? = null
        for (item in items) {
            // Without this separator, decode would join the two values whenever the earlier one
            // ends in a full 255-byte fragment.
            if (lastType == item.type) {
                chunks.add(byteArrayOf(SEPARATOR_TYPE.toByte(), 0x00))
            }
            var remaining = item.value
            var offset = 0
            // The loop body always runs at least once, so an empty value still emits a header with
            // length 0. For example, 300 bytes give fragments of 255 and 45, while exactly 255
            // bytes give one fragment.
            while (true) {
                val len = minOf(MAX_FRAGMENT, remaining.size - offset)
                chunks.add(byteArrayOf(item.type.toByte(), len.toByte()))
                chunks.add(remaining.copyOfRange(offset, offset + len))
                offset += len
                if (offset >= remaining.size) break
            }
            lastType = item.type
        }
        return chunks.reduce { acc, chunk -> acc + chunk }
    }

    /**
     * Decode a TLV8 byte array into a map of type -> concatenated value
     * bytes. A fragment is appended to the previous one only when it has
     * the same type and the previous fragment was full (255 bytes); any
     * other item, including the 0xFF separator, breaks the run, so a later
     * item of the same type starts fresh.
     */
    fun decode(buffer: ByteArray): Map<Int, ByteArray> {
        val out = HashMap<Int, ByteArray>()
        var offset = 0
        var lastType: Int? = null
        var lastLen = 0
        // A truncated header or value ends decoding quietly and keeps the items already read.
        while (offset + 2 <= buffer.size) {
            val type = buffer[offset].toInt() and 0xFF
            val len = buffer[offset + 1].toInt() and 0xFF
            offset += 2
            if (offset + len > buffer.size) break
            val value = buffer.copyOfRange(offset, offset + len)
            offset += len
            @Suppress("ConvertTwoComparisonsToRangeCheck")
            if (lastType != null && type == lastType && lastLen == MAX_FRAGMENT) {
                // For example, fragments of 255 and then 45 bytes with the same type join into one
                // 300-byte value.
                out[type] = (out[type] ?: ByteArray(0)) + value
            } else {
                // A later item of the same type that does not continue a full fragment replaces
                // the earlier entry, so only the last one is kept.
                out[type] = value
            }
            lastType = type
            lastLen = len
        }
        return out
    }
}
