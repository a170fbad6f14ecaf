package io.github.lantevik.cardeck.airplay

/**
 * 控制端长期身份：
 *
 *  - [pairingId]：控制端配对标识。
 *  - [privateKey] / [publicKey]：Ed25519 长期密钥（原始字节）。
 */
class ControllerIdentity(
    val pairingId: String,
    val privateKey: ByteArray,
    val publicKey: ByteArray,
)
