/*
 * Runs three request/response rounds on the "/pair-setup" path of one TlvTransport. Each round
 * sends and receives a TLV8 map keyed by type byte, and tag 6 carries the step number: 1, 3 and 5
 * go out, and 6 must come back. The SRP client built from M2 holds A, both proofs and the session
 * key for the later rounds, so the steps only work in this order within one run call. The session
 * key feeds three HKDF-SHA512 derivations: one encryption key shared by M5 and M6, and two signing
 * inputs. Missing protocol fields throw IOException, while a missing or badly signed receiver
 * identity yields null.
 */
package io.github.lantevik.cardeck.airplay

import java.io.IOException

/**
 * pair-setup 配对。依赖 SRP-6a + Ed25519 + ChaCha20-Poly1305 + HKDF。
 *
 * 流程：
 *
 *  - M1 → M2：client 发 method=0 + state=1；server 回 salt + 自己的 SRP B。
 *  - M3 → M4：client 发 A + proof；server 回 server proof，校验通过后取 session key K。
 *  - M5 → M6：用 K HKDF 出加密密钥 + 控制端签名密钥，发 encrypted sub-tlv
 *    （我们的 pairingId + Ed25519 公钥 + 签名），对方回它的长期身份。
 */
class PairSetupClient(
    private val identity: ControllerIdentity,
    private val transport: TlvTransport,
    private val log: (String) -> Unit,
) {

    /**
     * 执行 pair-setup（配对）。
     *
     * @return 接收端的长期身份（pairingId / Ed25519 公钥）；M6 缺字段或签名校验失败时返回 null。
     *         任意一步应答不齐会抛 IOException。
     */
    fun run(): ReceiverIdentity? {
        // ─── M1 → M2 协商 SRP 参数（salt + B） ───
        val m1 = Tlv8.encode(listOf(
            Tlv8.Item(Tlv8.TYPE_METHOD, byteArrayOf(0x00)),
            Tlv8.Item(Tlv8.TYPE_STATE, byteArrayOf(0x01)),
        ))
        val m2 = Tlv8.decode(transport.exchange("/pair-setup", m1))
        // Tag 2 is the salt and tag 3 is the server value B, and either one missing ends pairing.
        val salt = m2[Tlv8.TYPE_SALT] ?: throw IOException("pair-setup M2 缺少 salt")
        val serverPub = m2[Tlv8.TYPE_PUBLIC_KEY] ?: throw IOException("pair-setup M2 缺少 publicKey")
        log("pair-setup: M2 收到 SRP 参数 salt=${salt.size}B B=${serverPub.size}B")

        val srp = Srp6aClient.start(salt, serverPub)
        // A null proof means the SRP client rejected B, so M3 is never sent.
        val proofM1 = srp.clientProof() ?: throw IOException("pair-setup: SRP B 非法")

        // ─── M3 → M4 发 A + proof ───
        val m3 = Tlv8.encode(listOf(
            Tlv8.Item(Tlv8.TYPE_STATE, byteArrayOf(0x03)),
            Tlv8.Item(Tlv8.TYPE_PUBLIC_KEY, srp.publicKeyA),
            Tlv8.Item(Tlv8.TYPE_PROOF, proofM1),
        ))
        val m4 = Tlv8.decode(transport.exchange("/pair-setup", m3))
        val serverProof = m4[Tlv8.TYPE_PROOF] ?: throw IOException("pair-setup M4 缺少 proof")
        // The server proof is checked before the session key is read, so nothing is derived from
        // an unverified exchange.
        if (!srp.serverProofValid(serverProof)) {
            throw IOException("pair-setup: 服务器证明校验失败")
        }
        val sessionKey = srp.sessionKey ?: throw IOException("pair-setup: 会话密钥缺失")
        log("pair-setup: M4 SRP 互验通过")

        // ─── M5 用 K 加密我们的身份 ───
        val enc = AirPlayCrypto.hkdfSha512(
            sessionKey,
            "Pair-Setup-Encrypt-Salt".toByteArray(Charsets.UTF_8),
            "Pair-Setup-Encrypt-Info".toByteArray(Charsets.UTF_8),
        )
        // These bytes are not used as a key but as a prefix of the signed message, which ties the
        // signature to this SRP session.
        val signKey = AirPlayCrypto.hkdfSha512(
            sessionKey,
            "Pair-Setup-Controller-Sign-Salt".toByteArray(Charsets.UTF_8),
            "Pair-Setup-Controller-Sign-Info".toByteArray(Charsets.UTF_8),
        )
        val idBytes = identity.pairingId.toByteArray(Charsets.UTF_8)
        // The signed message is signKey, then the pairingId bytes, then the public key, in that
        // order.
        val sig = AirPlayCrypto.ed25519Sign(identity.privateKey, signKey + idBytes + identity.publicKey)
        val sub = Tlv8.encode(listOf(
            Tlv8.Item(Tlv8.TYPE_IDENTIFIER, idBytes),
            Tlv8.Item(Tlv8.TYPE_PUBLIC_KEY, identity.publicKey),
            Tlv8.Item(Tlv8.TYPE_SIGNATURE, sig),
        ))
        // Only the encrypted sub-TLV goes in tag 5. M6 uses the same key with the label
        // "PS-Msg06", so the two nonces differ.
        val m5Out = Tlv8.encode(listOf(
            Tlv8.Item(Tlv8.TYPE_STATE, byteArrayOf(0x05)),
            Tlv8.Item(Tlv8.TYPE_ENCRYPTED_DATA, AirPlayCrypto.chachaSeal(enc, AirPlayCrypto.nonceLabel("PS-Msg05"), sub)),
        ))

        // ─── M6 接收端回它的长期身份 ───
        val m6 = Tlv8.decode(transport.exchange("/pair-setup", m5Out))
        val state = m6[Tlv8.TYPE_STATE]
        // Any state other than 6, including a missing state, throws, and the first byte of tag 7
        // is put into the message.
        if (state == null || state.firstOrNull() != 0x06.toByte()) {
            throw IOException("pair-setup M6 状态非 6：${m6[Tlv8.TYPE_ERROR]?.firstOrNull()}")
        }
        log("pair-setup: ✓ M6 完成，接收端已保存我们的长期公钥")

        // 解密 M6 encrypted-data 取出接收端身份（pairingId + 公钥）；缺字段时返回 null。
        val encryptedM6 = m6[Tlv8.TYPE_ENCRYPTED_DATA] ?: return null
        val inner = Tlv8.decode(
            AirPlayCrypto.chachaOpen(enc, AirPlayCrypto.nonceLabel("PS-Msg06"), encryptedM6),
        )
        // A missing id, key or signature returns null, even though M6 already reported state 6.
        val receiverId = inner[Tlv8.TYPE_IDENTIFIER] ?: return null
        val receiverPub = inner[Tlv8.TYPE_PUBLIC_KEY] ?: return null
        val receiverSig = inner[Tlv8.TYPE_SIGNATURE] ?: return null
        // 校验接收端 M6 signature：HKDF 派生 Accessory-Sign 密钥 …
        val accSignKey = AirPlayCrypto.hkdfSha512(
            sessionKey,
            "Pair-Setup-Accessory-Sign-Salt".toByteArray(Charsets.UTF_8),
            "Pair-Setup-Accessory-Sign-Info".toByteArray(Charsets.UTF_8),
        )
        // The receiver signs with its own claimed key over accSignKey, id and key, in the same
        // layout as the controller's message.
        val sigOk = AirPlayCrypto.ed25519Verify(
            receiverPub,
            accSignKey + receiverId + receiverPub,
            receiverSig,
        )
        log("pair-setup: 接收端身份 id=[车机] pub=${receiverPub.toHexString().take(16)}… 签名校验=$sigOk")
        return if (sigOk) ReceiverIdentity(String(receiverId, Charsets.UTF_8), receiverPub) else null
    }

    /** 接收端长期身份。 */
    data class ReceiverIdentity(val pairingId: String, val publicKey: ByteArray)
}
