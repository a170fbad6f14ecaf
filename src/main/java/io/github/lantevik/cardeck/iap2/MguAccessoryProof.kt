/*
 * Checks a head unit's accessory certificate, then its signed answer to a random challenge. start
 * takes the single parameter 0 from a message and parses the certificates in it. It checks the one
 * non-CA leaf and validates that leaf alone by PKIX against issuers the caller supplies. It then
 * builds an instance holding the leaf key and a fresh 32-byte nonce. verifyResponse treats a later
 * message's parameter 0 as the signature and checks it over the nonce with a verifier primed at
 * construction; every failure surfaces as IOException.
 */
package io.github.lantevik.cardeck.iap2

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertPathValidator
import java.security.cert.CertPathValidatorException
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.PKIXCertPathChecker
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey
import java.util.Date

import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle

/**
 * MGu 配件证书校验：start 取参数 0 中的证书，校验叶证书属性（CN 前缀/生效日/KeyUsage）
 * 与签发链后生成 32 字节随机 nonce；challenge 为 nonce 的摘要（RSA 用 SHA-1，EC 用
 * SHA-256）；verifyResponse 以叶公钥校验参数 0 中回传的签名。错误统一抛 IOException。
 */
class MguAccessoryProof private constructor(
    private val key: PublicKey,
    nonce: ByteArray,
) {
    /**
     * Must stay declared above challenge and verifier, which read it during construction; moved
     * below them it would still be false and pick the SHA-1/RSA branch wrongly.
     */
    private val rsa = key is RSAPublicKey

    /** 叶公钥的算法名（如 RSA、EC）。 */
    val algorithm: String get() = key.algorithm

    /** 待签挑战：nonce 的摘要（RSA 为 SHA-1，EC 为 SHA-256）；调用方签名后经 verifyResponse 回传。 */
    val challenge: ByteArray =
        MessageDigest.getInstance(if (rsa) "SHA-1" else "SHA-256").digest(nonce)

    /**
     * Takes the signature from parameter 0 and reshapes it for JCA. RSA bytes pass through
     * unchanged, while EC r||s is rewrapped as a DER SEQUENCE. The result is then checked against
     * the nonce already fed to verifier.
     */
    fun verifyResponse(body: ByteArray) {
        val signature = parameterZero(body)
        val der = if (key is RSAPublicKey) {
            // 传统密钥：签名长度须等于模数字节长。
            if (signature.size != (key.modulus.bitLength() + 7) / 8)
                throw IOException(MSG_RSA_LENGTH)
            signature
        } else if (key is ECPublicKey) {
            // Plain ECDSA 为固定 64 字节 r||s；逐分量校验范围后转 DER 供 JCA 验签。
            if (signature.size != 64) throw IOException(MSG_EC_LENGTH)
            // r comes from bytes 0–31 and s from bytes 32–63.
            DERSequence(arrayOf<ASN1Encodable>(scalar(signature, 0), scalar(signature, 32))).encoded
        } else throw IOException(MSG_KEY_ALG)
        try {
            // A false result means a well-formed signature over other data; a thrown
            // GeneralSecurityException is reported separately as a verification failure.
            if (!verifier.verify(der)) throw IOException(MSG_SIGNATURE)
        } catch (error: GeneralSecurityException) {
            throw IOException(MSG_VERIFY, error)
        }
    }

    /**
     * Reads 32 bytes at offset as an unsigned integer and accepts it only in 1..order−1 of the
     * key's curve.
     */
    private fun scalar(signature: ByteArray, offset: Int) =
        BigInteger(1, signature.copyOfRange(offset, offset + 32)).also {
            if (it.signum() == 0 || it >= (key as ECPublicKey).params.order)
                throw IOException(MSG_EC_RANGE)
        }.let(::ASN1Integer)

    // 验签器预先喂入 nonce 原文，verifyResponse 只需传入签名。
    private val verifier = Signature.getInstance(if (rsa) "SHA1withRSA" else "SHA256withECDSA").apply {
        initVerify(key)
        // verify() resets the object to its state just after initVerify, so the nonce fed here
        // serves only the first verification; each instance answers one response.
        update(nonce)
    }

    // 配件能力扩展 1.2.840.113635.100.6.36：嵌套 OCTET STRING，内层须为 32 字节。
    // PKIX 对 critical 扩展须声明已处理（从 unresolved 移除），否则整条链被拒；只校结构。
    private class CapabilityExtension : PKIXCertPathChecker() {
        override fun init(forward: Boolean) {}
        /**
         * With forward checking off, PKIX runs this checker on each certificate in the path; the
         * path built in start holds only the leaf, so the leaf must carry the extension.
         */
        override fun isForwardCheckingSupported() = false
        override fun getSupportedExtensions() = setOf(CAPABILITIES)

        override fun check(cert: Certificate, unresolved: MutableCollection<String>) {
            val der = (cert as X509Certificate).getExtensionValue(CAPABILITIES)
                ?: throw CertPathValidatorException(MSG_CAPABILITIES)
            try {
                // getExtensionValue returns the extension value wrapped in a DER OCTET STRING; the
                // first unwrap gives that value, which must itself be an OCTET STRING holding 32
                // bytes.
                val octets = ASN1OctetString.getInstance(der).octets
                val sequence = ASN1OctetString.getInstance(octets).octets
                if (sequence.size != 32) throw CertPathValidatorException(MSG_CAPABILITIES_LEN)
            } catch (error: IllegalArgumentException) {
                throw CertPathValidatorException(MSG_CAPABILITIES_ENCODING, error)
            }
            // Marks the extension as handled so a critical marking does not fail the path.
            unresolved.remove(CAPABILITIES)
        }
    }

    companion object {
        private const val CAPABILITIES = "1.2.840.113635.100.6.36"

        private const val MSG_KEY_ALG = "不支持的车机公钥"
        private const val MSG_RSA_LENGTH = "RSA 签名长度错误"
        private const val MSG_EC_LENGTH = "EC 签名长度错误"
        private const val MSG_EC_RANGE = "EC 签名参数无效"
        private const val MSG_CAPABILITIES = "配件能力扩展缺失"
        private const val MSG_CAPABILITIES_LEN = "配件能力扩展长度错误"
        private const val MSG_CAPABILITIES_ENCODING = "配件能力扩展编码错误"
        private const val MSG_SIGNATURE = "车机签名与本轮挑战不匹配"
        private const val MSG_VERIFY = "车机签名校验失败"
        private const val MSG_PARAM_ZERO = "车机认证参数 0 不完整或重复"
        private const val MSG_LEAF = "缺少唯一车机叶证书"
        private const val MSG_TRAILING = "证书参数末尾有多余数据"
        private const val MSG_PROPERTIES = "证书用途不符"
        private const val MSG_ANCHOR = "未知配件证书签发方"
        private const val MSG_EC_CURVE = "不支持的 EC 曲线"
        private const val MSG_LEAF_KEY_ALG = "不支持的配件密钥算法"
        private const val MSG_LEGACY_KEY = "无效的传统配件证书"
        private const val MSG_CERTIFICATES = "车机配件证书校验失败（"

        private val P256_ORDER =
            BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16)

        // 叶证书生效日下限（毫秒）。
        private const val FIRST_IAP_ISSUANCE_MS = 1149033600000L

    /** 取唯一参数 0（子帧覆盖整包）；重复或缺失即畸形。 */
    private fun parameterZero(body: ByteArray): ByteArray {
        val params = Iap2Csm.parseParams(body)
        // singleOrNull yields null both when parameter 0 is absent and when it appears more than
        // once.
        val zero = params.singleOrNull { it.id == 0 }
        if (zero == null || zero.value.isEmpty() ||
            params.sumOf { it.value.size + 4 } != body.size
        ) throw IOException(MSG_PARAM_ZERO)
        return zero.value
    }

        fun start(body: ByteArray, trustedIssuers: InputStream, random: SecureRandom): MguAccessoryProof {
            // parameterZero runs outside the try, so its IOException passes through without the
            // certificate-failure wrapper.
            val certs = ByteArrayInputStream(parameterZero(body))
            try {
                val factory = CertificateFactory.getInstance("X.509")
                val chain = factory.generateCertificates(certs).filterIsInstance<X509Certificate>()
                // basicConstraints is −1 for non-CA certificates; exactly one such certificate
                // must appear, and any others are ignored.
                val leaf = chain.singleOrNull { it.basicConstraints < 0 }
                    ?: throw CertificateException(MSG_LEAF)
                // Bytes still unread after parsing mean trailing data after the last certificate.
                if (certs.available() != 0) throw CertificateException(MSG_TRAILING)

                // 叶证书属性约束（CN 前缀/生效日/KeyUsage）。
                val subject = X500Name.getInstance(leaf.subjectX500Principal.encoded)
                val cn = subject.getRDNs(BCStyle.CN).singleOrNull()
                    ?.first?.value?.toString() ?: ""
                if (!cn.startsWith("IPA_") || leaf.notBefore.time < FIRST_IAP_ISSUANCE_MS
                    || leaf.keyUsage?.firstOrNull() == false
                ) throw CertificateException(MSG_PROPERTIES)

                // 信任锚按「签发者主体 + 公钥算法」从调用方提供的证书中筛选。
                val anchorPool = factory.generateCertificates(trustedIssuers)
                    .filterIsInstance<X509Certificate>()
                    .filter {
                        it.subjectX500Principal == leaf.issuerX500Principal &&
                            it.publicKey.algorithm == leaf.publicKey.algorithm
                    }
                    .map { TrustAnchor(it, null) }.toSet()
                if (anchorPool.isEmpty()) throw CertificateException(MSG_ANCHOR)

                val params = PKIXParameters(anchorPool)
                // No CRL or OCSP lookup is done.
                params.isRevocationEnabled = false
                val leafKey = leaf.publicKey
                if (leafKey is ECPublicKey) {
                    // EC 叶证书须为 P-256 曲线，并校验配件能力扩展。
                    if (leafKey.params.order != P256_ORDER)
                        throw CertificateException(MSG_EC_CURVE)
                    params.addCertPathChecker(CapabilityExtension())
                } else if (leafKey is RSAPublicKey) {
                    // 传统密钥须 ≥1024 位且生效日不在未来；路径校验日期钉在叶生效日而非当前时间。
                    if (leafKey.modulus.bitLength() < 1024 || leaf.notBefore.after(Date()))
                        throw CertificateException(MSG_LEGACY_KEY)
                    // Validity of the leaf and the anchors is judged at the leaf's notBefore, so
                    // an expired but once-valid chain still passes.
                    params.date = leaf.notBefore
                } else throw CertificateException(MSG_LEAF_KEY_ALG)

                CertPathValidator.getInstance("PKIX")
                    .validate(factory.generateCertPath(listOf(leaf)), params)
                return MguAccessoryProof(leaf.publicKey, ByteArray(32).also(random::nextBytes))
            } catch (error: GeneralSecurityException) {
                // Certificate and path-validator exceptions are both GeneralSecurityException;
                // their message is appended inside the closing parenthesis.
                throw IOException(MSG_CERTIFICATES + error.message + "）", error)
            }
        }
    }
}
