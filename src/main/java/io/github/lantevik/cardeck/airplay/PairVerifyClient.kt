package io.github.lantevik.cardeck.airplay

import java.io.IOException

/**
 * AirPlay HomeKit 配对"验证"（pair-verify）协议。
 *
 * 交换临时 X25519 密钥建立会话密钥，互相签名验证身份，
 * 再用会话密钥派生控制通道的写入/读取密钥。
 *
 * 协议（均为 POST，body 是 TLV8）：
 *   M1 [state=1, publicKey=临时pk]            → M2 [state=2, publicKey=接收端临时pk, encryptedData]
 *   ECDH 派生会话密钥；从 M2.encryptedData（PV-Msg02 nonce）解出接收端长期 id + 签名，用 Ed25519 校验
 *   M3 [state=3, encryptedData]（我们的长期 id + Ed25519 签名，PV-Msg03 nonce）→ M4 [state=4] 成功
 *
 * 派生：
 *   encrypt = HKDF(salt "Pair-Verify-Encrypt-Salt"/info "Pair-Verify-Encrypt-Info")
 *   write   = HKDF(salt "Control-Salt"/info "Control-Write-Encryption-Key")  （手机→接收端）
 *   read    = HKDF(salt "Control-Salt"/info "Control-Read-Encryption-Key")   （接收端→手机）
 */
class PairVerifyClient(
    private val identity: ControllerIdentity,
    private val transport: TlvTransport,
    private val log: (String) -> Unit,
) {

    /**
     * @param receiverStaticPublicKey 本机已保存的接收端静态公钥；非 null 时用它校验 M2 签名。
     *   为 null 时仅解出不校验。
     * @param requireReceiverProof 为 true 时签名未通过校验即抛 [ReceiverProofMismatch]。
     */
    fun run(receiverStaticPublicKey: ByteArray? = null, requireReceiverProof: Boolean = false): ControlKeys {
        val epk = AirPlayCrypto.x25519Generate()

        // M1
        val m1 = Tlv8.encode(listOf(
            Tlv8.Item(Tlv8.TYPE_STATE, byteArrayOf(1)),
            Tlv8.Item(Tlv8.TYPE_PUBLIC_KEY, epk.publicKey),  // 我们临时 pk
        ))
        val m2 = Tlv8.decode(transport.exchange("/pair-verify", m1))
        val receiverPk = m2[Tlv8.TYPE_PUBLIC_KEY] ?: throw IOException("pair-verify M2 缺少 publicKey")
        val encData2 = m2[Tlv8.TYPE_ENCRYPTED_DATA] ?: throw IOException("pair-verify M2 缺少 encryptedData")

        val shared = AirPlayCrypto.x25519Shared(epk.privateKey, receiverPk)
        val encryptKey = AirPlayCrypto.hkdfSha512(
            shared,
            "Pair-Verify-Encrypt-Salt".toByteArray(),
            "Pair-Verify-Encrypt-Info".toByteArray(),
        )

        // 解 M2：接收端长期 id（1=identifier）+ 签名（10=signature）
        val inner2 = Tlv8.decode(
            AirPlayCrypto.chachaOpen(encryptKey, AirPlayCrypto.nonceLabel("PV-Msg02"), encData2),
        )
        val accessoryIdentifier = inner2[Tlv8.TYPE_IDENTIFIER]
            ?: throw IOException("pair-verify M2 信封缺少 identifier")
        val proofSignature = inner2[Tlv8.TYPE_SIGNATURE]
            ?: throw IOException("pair-verify M2 信封缺少 signature")

        // 验证接收端签名：签名字节 = 接收端临时 pk + identifier + 我们临时 pk（Ed25519，用接收端静态公钥）
        var receiverPublicKey: ByteArray? = null
        if (receiverStaticPublicKey != null) {
            val proofBytes = receiverPk + accessoryIdentifier + epk.publicKey
            val ok = AirPlayCrypto.ed25519Verify(receiverStaticPublicKey, proofBytes, proofSignature)
            log("pair-verify: 接收端签名校验（对照 pk）=$ok")
            if (ok) receiverPublicKey = receiverStaticPublicKey
        }
        if (requireReceiverProof && receiverPublicKey == null) throw ReceiverProofMismatch()

        // M3：我们的签名 = 我们临时 pk + 我们 identity + 接收端临时 pk（Ed25519，用我们长期私钥）
        val iosIdentifier = identity.pairingId.toByteArray()
        val signMessage = epk.publicKey + iosIdentifier + receiverPk
        val mySignature = AirPlayCrypto.ed25519Sign(identity.privateKey, signMessage)

        val m3Inner = Tlv8.encode(listOf(
            Tlv8.Item(Tlv8.TYPE_IDENTIFIER, iosIdentifier),
            Tlv8.Item(Tlv8.TYPE_SIGNATURE, mySignature),
        ))
        val m3Packet = Tlv8.encode(listOf(
            Tlv8.Item(Tlv8.TYPE_STATE, byteArrayOf(3)),
            Tlv8.Item(
                Tlv8.TYPE_ENCRYPTED_DATA,
                AirPlayCrypto.chachaSeal(encryptKey, AirPlayCrypto.nonceLabel("PV-Msg03"), m3Inner),
            ),
        ))
        val m4 = Tlv8.decode(transport.exchange("/pair-verify", m3Packet))
        if (m4[Tlv8.TYPE_STATE]?.getOrNull(0) != 4.toByte()) {
            throw IOException("pair-verify M4 状态非 4：${m4[Tlv8.TYPE_ERROR]?.firstOrNull()}")
        }
        log("pair-verify: ✓ 完成，派生控制通道密钥")

        // 派生控制通道密钥（control salt + 方向 info）
        val writeKey = AirPlayCrypto.hkdfSha512(
            shared, "Control-Salt".toByteArray(), "Control-Write-Encryption-Key".toByteArray(),
        )
        val readKey = AirPlayCrypto.hkdfSha512(
            shared, "Control-Salt".toByteArray(), "Control-Read-Encryption-Key".toByteArray(),
        )
        return ControlKeys(writeKey, readKey, shared, receiverPublicKey?.copyOf())
    }

    /** 本次 pair-verify 派生出的密钥。 */
    class ControlKeys(
        val phoneWriteKey: ByteArray,  // 手机 → 接收端
        val phoneReadKey: ByteArray,   // 接收端 → 手机
        /** 本次 X25519 共享密钥。 */
        val sharedSecret: ByteArray,
        /**
         * 仅当本次传入了 receiverStaticPublicKey 且其签名校验通过时非 null，
         * 内容为已验证的接收端静态公钥；为 null 表示未校验。
         */
        internal val receiverPublicKey: ByteArray? = null,
    )

    /** pair-verify M2 签名校验失败且 requireReceiverProof=true 时抛出。 */
    class ReceiverProofMismatch : IOException("pair-verify: 接收端签名与上轮公钥不匹配")
}
