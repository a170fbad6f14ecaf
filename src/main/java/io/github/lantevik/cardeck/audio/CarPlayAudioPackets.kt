/*
 * Builds sealed audio data packets and matching sync packets for one stream. A single counter
 * supplies each packet's sequence, timestamp, nonce and trailer.
 */
package io.github.lantevik.cardeck.audio

import io.github.lantevik.cardeck.airplay.AirPlayCrypto
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class CarPlayAudioPackets(private val stream: CarPlayAudioStream) {
    private var count = 0L

    /**
     * For example, after three AAC packets the timestamp is 3 × 1024 = 3072.
     */
    val timestamp get() = count * stream.format.samples

    fun data(payload: ByteArray): ByteArray {
        val header = ByteBuffer.allocate(12)
            .put(0x80.toByte())
            .put((stream.format.type or if (count == 0L) 0x80L else 0L).toInt().toByte())
            .putShort(count.toShort())
            .putInt(timestamp.toInt())
            .putInt(0)
            .array()
        val body = if (stream.format.aac) payload else {
            // PCM payloads must be exactly samples × 4 bytes (352 × 4 = 1408); any other size
            // makes require throw.
            require(payload.size == stream.format.samples * 4)
            // Swap the two bytes of every 16-bit sample
            ByteArray(payload.size) { index -> payload[index xor 1] }
        }
        // Header bytes 4 to 11 (timestamp and zero field) are authenticated but not encrypted.
        val encrypted = AirPlayCrypto.chachaSeal(
            stream.key,
            AirPlayCrypto.nonce64(count),
            body,
            header.copyOfRange(4, 12),
        )
        // Packet counter appended after the sealed payload
        val trailer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(count).array()
        // The counter is advanced only after sealing, so header, nonce and trailer all share one
        // value.
        count += 1
        return header + encrypted + trailer
    }

    /**
     * Reports the timestamp one packet back and the current one; ntp must be 8 bytes to fill the
     * 20-byte buffer, and a longer array throws.
     */
    fun sync(sequence: Int, first: Boolean, ntp: ByteArray): ByteArray = ByteBuffer.allocate(20)
        .put(if (first) 0x90.toByte() else 0x80.toByte())
        .put(0xD4.toByte())
        .putShort(sequence.toShort())
        .putInt((timestamp - stream.format.samples).toInt())
        .put(ntp)
        .putInt(timestamp.toInt())
        .array()
}
