/*
 * Pairs one encoded AAC frame's bytes with its source content tag.
 */
package io.github.lantevik.cardeck.audio

internal class CarPlayAudioBlock(val bytes: ByteArray, val content: PcmContent)
