/*
 * Splits H.264 encoder output into bare NAL units and joins units back into a start-code stream.
 * encoderNals picks the framing in order: an avcC configuration record for config buffers, 4-byte
 * big-endian length prefixes otherwise, and Annex B start codes as the fallback. forEachAnnexBNal
 * and prefix handle the start-code splitting.
 */
package io.github.lantevik.cardeck.video

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer

object AvcNalUnits {
    private val startCode = byteArrayOf(0, 0, 0, 1)

    /**
     * Emits [start, end) payload ranges with start codes excluded; bytes before the first start
     * code are skipped, and back-to-back start codes give no empty unit.
     */
    fun forEachAnnexBNal(bytes: ByteArray, emit: (Int, Int) -> Unit) {
        var nalStart = -1
        var i = 0
        while (i + 2 < bytes.size) {
            val length = prefix(bytes, i)
            if (length == 0) {
                i++
                continue
            }
            if (nalStart >= 0 && i > nalStart) emit(nalStart, i)
            i += length
            nalStart = i
        }
        if (nalStart >= 0 && nalStart < bytes.size) emit(nalStart, bytes.size)
    }

    /**
     * Returns 3 for 00 00 01, 4 for 00 00 00 01, and 0 when no start code begins at i.
     */
    private fun prefix(bytes: ByteArray, i: Int): Int = when {
        i + 2 >= bytes.size || bytes[i].toInt() != 0 || bytes[i + 1].toInt() != 0 -> 0
        bytes[i + 2].toInt() == 1 -> 3
        i + 3 < bytes.size && bytes[i + 2].toInt() == 0 && bytes[i + 3].toInt() == 1 -> 4
        else -> 0
    }

    fun encoderNals(bytes: ByteArray, config: Boolean): List<ByteArray> {
        if (bytes.isEmpty()) return emptyList()
        // A first byte of 1 marks an avcC record; byte 5 holds the SPS count in its low 5 bits
        // (0xE1 gives 1), then come the SPS entries, a PPS count byte and the PPS entries.
        if (config && bytes.size >= 7 && bytes[0].toInt() == 1) {
            val record = ByteBuffer.wrap(bytes).apply {
                position(5)
            }
            return readSets(record, record.get().toInt() and 31) +
                readSets(record, record.get().toInt() and 255)
        }
        if (!config) {
            val lengths = ByteBuffer.wrap(bytes)
            val nals = ArrayList<ByteArray>()
            while (lengths.remaining() >= 4) {
                val size = lengths.int
                if (size <= 0 || size > lengths.remaining()) break
                nals.add(ByteArray(size).also(lengths::get))
                // Only a buffer consumed exactly is returned; leftovers drop the parsed units and
                // fall through to Annex B.
                if (!lengths.hasRemaining()) return nals
            }
        }
        if (prefix(bytes, 0) == 0) throw IOException("AVC codec output has no NAL framing")
        return buildList { forEachAnnexBNal(bytes) { start, end -> add(bytes.copyOfRange(start, end)) } }
    }

    private fun readSets(record: ByteBuffer, count: Int): List<ByteArray> = List(count) {
        val size = record.short.toInt() and 0xffff
        require(size > 0 && size <= record.remaining()) { "Invalid AVC configuration record" }
        ByteArray(size).also(record::get)
    }

    fun annexB(nals: List<ByteArray>): ByteArray = ByteArrayOutputStream().run {
        nals.forEach {
            write(startCode)
            write(it)
        }
        toByteArray()
    }

    /**
     * Low 5 bits of the header byte, e.g. 0x67 gives 7.
     */
    fun type(nal: ByteArray): Int = nal[0].toInt() and 31
}
