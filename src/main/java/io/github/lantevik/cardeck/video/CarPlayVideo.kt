/*
 * Frames an H.264 stream for an output stream. Each access unit is converted from Annex B to
 * 4-byte length-prefixed NAL units, prefixed with a 128-byte little-endian header and encrypted
 * with ChaCha or AES-CTR. A configuration message goes out before the first frame and whenever the
 * format changes. tick emits a keep-alive at most once per second, with optional throughput
 * statistics, and every message is flushed in call order.
 */
package io.github.lantevik.cardeck.video

import io.github.lantevik.cardeck.airplay.AirPlayCrypto
import io.github.lantevik.cardeck.airplay.BinaryPlist
import io.github.lantevik.cardeck.airplay.StreamFrameCipher
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

internal class CarPlayVideo(
    private val output: OutputStream,
    private val cipher: StreamFrameCipher,
    private val keepAliveWithStats: Boolean,
) {

    /**
     * One AES-CTR stream object is created per instance and reused for every frame; it is null for
     * ChaCha.
     */
    private val aes = (cipher as? StreamFrameCipher.AesCtr)
        ?.let { AirPlayCrypto.Aes128CtrStream(it.key, it.iv) }
    /**
     * Frame counter used as the ChaCha nonce; it advances only after a frame is written.
     */
    private var sequence = 0L
    /**
     * Last frame whose format was sent; it is null until the first configuration message.
     */
    private var format: NativeFrame? = null
    /**
     * frames and bytes count what was sent since the last keep-alive, and tick resets them.
     */
    private var frames = 0L
    private var bytes = 0L
    private var lastKeepAlive = System.nanoTime()
    private var lastTimestamp = 0L

    /**
     * Returns false and writes nothing when the unit holds no NAL units. It also does so when a
     * configuration message is due, forced by sendConfig or a format change, but the frame is not
     * a key frame containing an IDR slice, so frames are dropped until one arrives.
     */
    fun send(frame: NativeFrame, sendConfig: Boolean): Boolean {
        val avcc = avcc(frame.accessUnit)
        if (avcc.isEmpty()) return false
        val changed = sendConfig || format?.sameFormat(frame) != true
        if (changed) {
            if (!frame.key) return false
            var hasIdr = false
            // Reads the NAL type from the low five bits of each NAL's first byte; type 5 is an IDR
            // slice.
            AvcNalUnits.forEachAnnexBNal(frame.accessUnit) { start, _ ->
                hasIdr = hasIdr || (frame.accessUnit[start].toInt() and 0x1f) == 5
            }
            if (!hasIdr) return false
            val config = avcConfig(frame)
            val header = header(1, config.size)
            header.put(6, 4)
            header.putFloat(16, frame.width.toFloat())
            header.putFloat(20, frame.height.toFloat())
            write(header, config)
            format = frame
        }
        // ChaCha adds a 16-byte tag that is counted in the header length; AES-CTR keeps the
        // payload size.
        val tag = if (cipher is StreamFrameCipher.ChaCha) 16 else 0
        val header = header(0, avcc.size + tag)
        // Timestamps rise strictly even when two frames read the same clock value.
        val nanos = System.nanoTime().coerceAtLeast(lastTimestamp + 1)
        lastTimestamp = nanos
        // Seconds in the upper 32 bits, fraction of a second in the lower 32 bits.
        val ntp = (TimeUnit.NANOSECONDS.toSeconds(nanos) shl 32) or
            (((nanos % 1_000_000_000L) shl 32) / 1_000_000_000L)
        // For nanos = 2_500_000_000 this gives 2 in the upper half and (500_000_000 shl 32) /
        // 1_000_000_000 = 0x80000000 in the lower half; the remainder stays below 2^30, so the
        // shift cannot overflow.
        header.putLong(8, ntp)
        // The header already holds the length and timestamp when it is passed to the seal call, so
        // both must be set before encryption.
        val payload = when (cipher) {
            is StreamFrameCipher.ChaCha -> AirPlayCrypto.chachaSeal(
                cipher.key, AirPlayCrypto.nonce64(sequence), avcc, header.array(),
            )
            is StreamFrameCipher.AesCtr -> avcc.also { aes!!.applyKeystream(it) }
        }
        write(header, payload)
        sequence += 1
        frames += 1
        bytes += avcc.size.toLong()
        return true
    }

    /**
     * Returns null before a second has passed. Otherwise it writes a keep-alive and returns frames
     * per second; 45 frames over 1.5 s gives 45 * 1_000_000_000 / 1_500_000_000 = 30 by integer
     * division.
     */
    fun tick(): Long? {
        val now = System.nanoTime()
        val elapsed = now - lastKeepAlive
        if (elapsed < 1_000_000_000L) return null
        val fps = frames * 1_000_000_000L / elapsed
        val payload = if (keepAliveWithStats) {
            // txUsageAvg is bytes per second as a double; the queue and loss figures are always
            // zero.
            BinaryPlist.encode(
                linkedMapOf(
                    "txUsageAvg" to bytes * 1_000_000_000.0 / elapsed,
                    "encoderCurrentFPS" to fps,
                    "sentFramesAvg" to frames,
                    "queuedFramesAvg" to 0L,
                    "lossAvg" to 0.0,
                ),
            )
        } else {
            ByteArray(0)
        }
        write(header(if (keepAliveWithStats) 5 else 2, payload.size), payload)
        frames = 0
        bytes = 0
        lastKeepAlive = now
        return fps
    }

    /**
     * The full 128-byte header is written even when the body is empty.
     */
    private fun write(header: ByteBuffer, body: ByteArray) {
        output.write(header.array())
        output.write(body)
        output.flush()
    }

    companion object {
        /**
         * Every header is zero-filled apart from what callers set, which starts with the body
         * length as an int at offset 0 and the type byte at 4.
         */
        private fun header(type: Int, length: Int): ByteBuffer =
            ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN).apply {
                putInt(0, length)
                put(4, type.toByte())
            }

        /**
         * Builds a decoder configuration record. It holds version 1, SPS bytes 1 to 3 (profile,
         * compatibility, level), 0xFF for 4-byte length prefixes matching avcc and 0xE1 for one
         * SPS, then one PPS, each with a 16-bit length. The size checks keep the copied bytes
         * inside the SPS and both lengths within writeShort's range.
         */
        internal fun avcConfig(frame: NativeFrame): ByteArray {
            val sps = frame.sps
            val pps = frame.pps
            require(sps.size in 4..0xFFFF && pps.size in 1..0xFFFF)
            return ByteArrayOutputStream().also { raw ->
                DataOutputStream(raw).apply {
                    writeByte(1)
                    write(sps, 1, 3)
                    writeByte(0xFF)
                    writeByte(0xE1)
                    writeShort(sps.size)
                    write(sps)
                    writeByte(1)
                    writeShort(pps.size)
                    write(pps)
                }
            }.toByteArray()
        }

        /**
         * Replaces each Annex B start code with a 4-byte big-endian length, as DataOutputStream
         * writes it; input with no NAL units yields an empty array.
         */
        internal fun avcc(annexB: ByteArray): ByteArray {
            val raw = ByteArrayOutputStream(annexB.size)
            val output = DataOutputStream(raw)
            AvcNalUnits.forEachAnnexBNal(annexB) { start, end ->
                output.writeInt(end - start)
                output.write(annexB, start, end - start)
            }
            return raw.toByteArray()
        }
    }
}
