/*
 * Builds and parses single link-layer frames. encode lays out the header, writes a checksum over
 * bytes 0..7, copies the payload and appends a payload checksum. decode checks the start code,
 * both checksums and the length field, then copies the fields back into a LinkPacket. checksum and
 * verify apply one rule from both sides: a checksum byte makes the bytes it covers, plus itself,
 * sum to zero modulo 256. The object holds no state.
 */
package io.github.lantevik.cardeck.iap2

/**
 * iAP2 link layer framing.
 *
 * Packet layout:
 *   [0..1]  Start code (0xFF5A data / 0xFF55 syn)
 *   [2..3]  Length (big-endian; 10 + payload)
 *   [4]     Control
 *   [5]     Seq
 *   [6]     Ack
 *   [7]     Session ID
 *   [8]     Header checksum (two's complement over bytes 0..7)
 *   [9..]   Payload (if any)
 *   [-1]    Final checksum (two's complement over payload)
 */
object Iap2LinkPacket {

    const val SESSION_CONTROL = 0x00
    const val SESSION_DATA = 0x01

    const val CTRL_SYN = 0x80
    const val CTRL_ACK = 0x40
    const val CTRL_EAK = 0x20
    const val CTRL_RST = 0x10

    const val START_DATA = 0xFF5A
    const val START_SYN = 0xFF55

    const val HEADER_BYTES = 9
    const val CHECKSUM_BYTES = 1

    /**
     * Fields are Ints: encode keeps only their low eight bits, and decode always yields values in
     * 0..255.
     */
    data class LinkPacket(
        val control: Int,
        val seq: Int,
        val ack: Int,
        val sessionId: Int,
        val payload: ByteArray,
    ) {
        val isSyn: Boolean get() = control and CTRL_SYN != 0
        val isAck: Boolean get() = control and CTRL_ACK != 0

        /**
         * The payload is compared by content, since ByteArray equality is by identity.
         */
        override fun equals(other: Any?): Boolean =
            other is LinkPacket && other.control == control &&
                other.seq == seq && other.ack == ack &&
                other.sessionId == sessionId &&
                other.payload.contentEquals(payload)

        override fun hashCode(): Int =
            control * 31 + seq * 961 + ack * 31 + sessionId + payload.contentHashCode()

        override fun toString(): String =
            "LinkPacket(control=$control, seq=$seq, ack=$ack, sessionId=$sessionId, payload=${payload.contentToString()})"
    }

    /**
     * Returns the byte that brings the range's sum to zero mod 256. For example, bytes summing to
     * 0x1A3 give 0x5D, and 0xA3 + 0x5D = 0x100. An empty range gives 0.
     */
    fun checksum(bytes: ByteArray, from: Int = 0, to: Int = bytes.size): Int {
        var sum = 0
        for (i in from until to) {
            sum += bytes[i].toInt() and 0xFF
        }
        return (-sum) and 0xFF
    }

    /**
     * Passes when the range, including its trailing checksum byte, sums to a multiple of 256.
     */
    fun verify(bytes: ByteArray, from: Int = 0, to: Int = bytes.size): Boolean {
        var sum = 0
        for (i in from until to) {
            sum += bytes[i].toInt() and 0xFF
        }
        return sum and 0xFF == 0
    }

    fun encode(packet: LinkPacket): ByteArray {
        // An empty payload gives 10 bytes, which matches the length field's 10 + payload rule.
        val total = HEADER_BYTES + packet.payload.size + CHECKSUM_BYTES
        val output = ByteArray(total)
        writeU16(output, 0, START_DATA)
        writeU16(output, 2, total)
        output[4] = packet.control.toByte()
        output[5] = packet.seq.toByte()
        output[6] = packet.ack.toByte()
        output[7] = packet.sessionId.toByte()
        output[8] = checksum(output, 0, 8).toByte()
        System.arraycopy(packet.payload, 0, output, HEADER_BYTES, packet.payload.size)
        // With an empty payload this range is empty, so the final byte is 0.
        output[output.size - 1] = checksum(output, HEADER_BYTES, output.size - 1).toByte()
        return output
    }

    fun decode(bytes: ByteArray): LinkPacket? {
        if (bytes.size < HEADER_BYTES + CHECKSUM_BYTES) return null
        // Only data frames are accepted; a SYN start code returns null.
        if (readU16(bytes, 0) != START_DATA) return null
        // Covers bytes 0..8, so the stored header checksum is part of the sum.
        if (!verify(bytes, 0, HEADER_BYTES)) return null
        val length = readU16(bytes, 2)
        // The array must hold exactly one frame; trailing or missing bytes are rejected.
        if (length != bytes.size) return null
        if (!verify(bytes, HEADER_BYTES, bytes.size)) return null
        return LinkPacket(
            control = bytes[4].toInt() and 0xFF,
            seq = bytes[5].toInt() and 0xFF,
            ack = bytes[6].toInt() and 0xFF,
            sessionId = bytes[7].toInt() and 0xFF,
            payload = bytes.copyOfRange(HEADER_BYTES, bytes.size - CHECKSUM_BYTES),
        )
    }

    private fun readU16(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF shl 8) or (bytes[offset + 1].toInt() and 0xFF)

    private fun writeU16(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = ((value ushr 8) and 0xFF).toByte()
        bytes[offset + 1] = (value and 0xFF).toByte()
    }
}
