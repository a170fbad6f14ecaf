/*
 * Holds the chosen format, stream id, ports and sealing key.
 */
package io.github.lantevik.cardeck.audio

internal data class CarPlayAudioStream(
    val format: CarPlayAudioFormat,
    val id: Long,
    val port: Int,
    val control: Int,
    val key: ByteArray,
)
