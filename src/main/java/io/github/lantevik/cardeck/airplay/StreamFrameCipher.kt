/*
 * Models video frame encryption as a closed set of two cipher variants, each carrying its own key
 * material.
 */
package io.github.lantevik.cardeck.airplay

/**
 * 视频流帧加密方式：AES-CTR（密钥 + IV）或 ChaCha20（仅密钥）。
 */
sealed class StreamFrameCipher {
    class AesCtr(val key: ByteArray, val iv: ByteArray) : StreamFrameCipher()
    class ChaCha(val key: ByteArray) : StreamFrameCipher()
}
