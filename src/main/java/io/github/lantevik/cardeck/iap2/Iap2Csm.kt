/*
 * Builds and reads iAP2 control-stream byte layouts, all using big-endian u16 fields. encode wraps
 * a message body in a six-byte header, param and its typed helpers build length-prefixed
 * parameters that group nests, and parseParams splits a body back into Params. Parser takes
 * arbitrary stream chunks, resynchronizes on the start marker and emits complete Frames. Frame and
 * Param compare their byte payloads by content.
 */
package io.github.lantevik.cardeck.iap2

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Bounded serializer/parser for the iAP2 control stream byte layout.
 */
object Iap2Csm {
    /**
     * Written as the bytes 0x40 0x40, the pair indexOfStart scans for.
     */
    const val START = 0x4040
    const val HEADER_BYTES = 6
    /**
     * The length field is u16, so a whole frame, header included, is at most 65535 bytes.
     */
    const val MAX_FRAME_BYTES = 0xffff

    /**
     * Generated data-class equality would compare arrays by identity, so equals, hashCode and
     * toString use the contents.
     */
    data class Frame(val messageId: Int, val body: ByteArray) {
        override fun equals(other: Any?) =
            other is Frame && other.messageId == messageId && other.body.contentEquals(body)

        override fun hashCode() = 31 * messageId + body.contentHashCode()

        override fun toString() = "Frame(messageId=$messageId, body=${body.contentToString()})"
    }

    data class Param(val id: Int, val value: ByteArray) {
        override fun equals(other: Any?) =
            other is Param && other.id == id && other.value.contentEquals(value)

        override fun hashCode() = 31 * id + value.contentHashCode()

        override fun toString() = "Param(id=$id, value=${value.contentToString()})"
    }

    /** Frames a message body: u16 start marker, u16 total length, u16 message id, then the body. */
    fun encode(messageId: Int, body: ByteArray = ByteArray(0)): ByteArray {
        // The length written is the whole frame size; e.g. a 3-byte body gives 6 + 3 = 9, so the
        // header starts 40 40 00 09.
        require(messageId in 0..0xffff) { "messageId must fit u16" }
        require(body.size <= MAX_FRAME_BYTES - HEADER_BYTES) { "body too large" }
        return ByteArray(HEADER_BYTES + body.size).also { out ->
            writeU16(out, 0, START)
            writeU16(out, 2, out.size)
            writeU16(out, 4, messageId)
            body.copyInto(out, HEADER_BYTES)
        }
    }

    /** Encodes one parameter: u16 length, u16 id, then the raw value. */
    fun param(id: Int, value: ByteArray): ByteArray {
        require(id in 0..0xffff) { "paramId must fit u16" }
        // Length counts the 4-byte prefix too; e.g. a 1-byte value gives length 5.
        return ByteArray(4 + value.size).also { out ->
            writeU16(out, 0, out.size)
            writeU16(out, 2, id)
            value.copyInto(out, 4)
        }
    }

    /**
     * Only the low 8 bits of value are kept.
     */
    fun u8(id: Int, value: Int): ByteArray = param(id, byteArrayOf(value.toByte()))

    /**
     * Most significant byte first; e.g. 0x1234 becomes 12 34, and higher bits are dropped.
     */
    fun u16(id: Int, value: Int): ByteArray =
        param(id, byteArrayOf((value ushr 8).toByte(), value.toByte()))

    /**
     * Keeps the low 32 bits, most significant byte first.
     */
    fun u32(id: Int, value: Long): ByteArray = param(
        id,
        byteArrayOf(
            (value ushr 24).toByte(),
            (value ushr 16).toByte(),
            (value ushr 8).toByte(),
            value.toByte(),
        ),
    )

    /** NUL-terminated UTF-8 string. */
    fun string(id: Int, value: String): ByteArray {
        // An embedded NUL could not be told apart from the terminator, so it is rejected; the
        // appended zero byte counts in the length.
        require('\u0000' !in value) { "NUL-terminated string must not contain U+0000" }
        return param(id, value.encodeToByteArray() + byteArrayOf(0))
    }

    /**
     * Each value becomes two big-endian bytes, so the payload length is always even, as asU16List
     * requires.
     */
    fun u16List(id: Int, values: IntArray): ByteArray = param(
        id,
        ByteArray(values.size * 2).also { out ->
            values.forEachIndexed { index, value ->
                out[index * 2] = (value ushr 8).toByte()
                out[index * 2 + 1] = value.toByte()
            }
        },
    )

    /** Concatenates encoded parameters as a group's payload. */
    @Throws(IOException::class)
    fun group(id: Int, vararg children: ByteArray): ByteArray =
        param(id, ByteArrayOutputStream().also { output -> for (child in children) output.write(child) }.toByteArray())

    /**
     * Stops at the first entry whose length is under 4 or runs past the end, returning the params
     * read so far; a tail shorter than 4 bytes is ignored.
     */
    fun parseParams(body: ByteArray): List<Param> {
        val result = mutableListOf<Param>()
        var offset = 0
        while (offset + 4 <= body.size) {
            val length = readU16(body, offset)
            if (length < 4 || offset + length > body.size) break
            // The value excludes the prefix; e.g. 00 05 00 01 2A yields Param(1, [42]).
            result += Param(readU16(body, offset + 2), body.copyOfRange(offset + 4, offset + length))
            offset += length
        }
        return result
    }

    private fun readU16(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)

    private fun writeU16(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = (value ushr 8).toByte()
        bytes[offset + 1] = value.toByte()
    }

    /** Incremental boundary-independent parser; malformed sync bytes are skipped byte-by-byte. */
    class Parser {
        /**
         * Holds bytes not yet consumed between offer calls, possibly a partial frame.
         */
        private var buffer = ByteArray(0)

        fun offer(chunk: ByteArray): List<Frame> {
            buffer += chunk
            val result = mutableListOf<Frame>()
            while (true) {
                val start = indexOfStart(buffer)
                if (start < 0) {
                    // Without a marker only the last byte is kept, since it may be the first half
                    // of a marker split across chunks.
                    buffer = buffer.takeLast(1).toByteArray()
                    return result
                }
                if (start > 0) buffer = buffer.copyOfRange(start, buffer.size)
                if (buffer.size < HEADER_BYTES) return result
                val length = readU16(buffer, 2)
                // A length outside the valid range means a false marker; dropping one byte lets
                // the scan find the next pair, which may overlap this one.
                if (length < HEADER_BYTES || length > MAX_FRAME_BYTES) {
                    buffer = buffer.copyOfRange(1, buffer.size)
                    continue
                }
                // The frame is incomplete, so the buffer is kept from the marker on until more
                // chunks arrive.
                if (buffer.size < length) return result
                val messageId = readU16(buffer, 4)
                result += Frame(messageId, buffer.copyOfRange(HEADER_BYTES, length))
                // The loop drains every further whole frame already in the buffer.
                buffer = buffer.copyOfRange(length, buffer.size)
            }
        }

        private fun indexOfStart(bytes: ByteArray): Int {
            if (bytes.size < 2) return -1
            for (index in 0..bytes.size - 2) {
                if (bytes[index] == 0x40.toByte() && bytes[index + 1] == 0x40.toByte()) return index
            }
            return -1
        }
    }
}

/**
 * Null unless the value ends in a zero byte, so an empty value is null too; the bytes before it
 * decode as UTF-8.
 */
fun Iap2Csm.Param.asString(): String? = value.takeIf { it.isNotEmpty() && it.last() == 0.toByte() }
    ?.copyOf(value.size - 1)
    ?.decodeToString()

/**
 * Reverses u16List; an odd length throws IllegalArgumentException instead of dropping a byte.
 */
fun Iap2Csm.Param.asU16List(): List<Int> {
    require(value.size % 2 == 0) { "u16[] payload has odd length" }
    return List(value.size / 2) { index ->
        ((value[index * 2].toInt() and 0xff) shl 8) or (value[index * 2 + 1].toInt() and 0xff)
    }
}
