/*
 * The primitives pairing and the media streams share, on BouncyCastle's lightweight classes so no
 * JCE provider is needed (Android's providers lack Ed25519): SHA-512 and HKDF-SHA512 for SRP and
 * key derivation, X25519 for pair-verify, Ed25519 signatures over raw 32-byte seeds and keys,
 * ChaCha20-Poly1305 (RFC 8439, tag appended) with the label and counter nonces, and the AES-128-CTR
 * keystream CarPlayVideo keeps for a whole stream. A bad tag or unusable peer key is an IOException.
 */
package io.github.lantevik.cardeck.airplay

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.modes.SICBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.io.IOException
import java.security.SecureRandom

object AirPlayCrypto {
    private val random = SecureRandom()

    class X25519KeyPair(val publicKey: ByteArray, val privateKey: ByteArray)

    /** SHA-512 of the parts concatenated. */
    fun sha512(vararg parts: ByteArray): ByteArray {
        val digest = SHA512Digest()
        parts.forEach { digest.update(it, 0, it.size) }
        return ByteArray(digest.digestSize).also { digest.doFinal(it, 0) }
    }

    /** HKDF-SHA512 with a 32-byte output. */
    fun hkdfSha512(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val hkdf = HKDFBytesGenerator(SHA512Digest())
        hkdf.init(HKDFParameters(ikm, salt, info))
        return ByteArray(32).also { hkdf.generateBytes(it, 0, it.size) }
    }

    fun x25519Generate(): X25519KeyPair {
        val privateKey = X25519PrivateKeyParameters(random)
        return X25519KeyPair(privateKey.generatePublicKey().encoded, privateKey.encoded)
    }

    fun x25519Shared(privateKey: ByteArray, peerPublicKey: ByteArray): ByteArray {
        if (peerPublicKey.size != X25519PublicKeyParameters.KEY_SIZE) throw IOException("X25519 peer key ${peerPublicKey.size}B")
        val agreement = X25519Agreement().apply { init(X25519PrivateKeyParameters(privateKey, 0)) }
        // BouncyCastle refuses a low-order peer key, whose shared secret would be all zeros.
        return try {
            ByteArray(agreement.agreementSize).also { agreement.calculateAgreement(X25519PublicKeyParameters(peerPublicKey, 0), it, 0) }
        } catch (e: IllegalStateException) {
            throw IOException("X25519 peer key rejected", e)
        }
    }

    /** 64-byte signature with the raw 32-byte seed privateKey. */
    fun ed25519Sign(privateKey: ByteArray, message: ByteArray): ByteArray = Ed25519Signer().run {
        init(true, Ed25519PrivateKeyParameters(privateKey, 0))
        update(message, 0, message.size)
        generateSignature()
    }

    /** False for a wrong signature and for a malformed key or signature alike. */
    fun ed25519Verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean = runCatching {
        publicKey.size == Ed25519PublicKeyParameters.KEY_SIZE && Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(publicKey, 0))
            update(message, 0, message.size)
            verifySignature(signature)
        }
    }.getOrDefault(false)

    /** Ciphertext followed by the 16-byte tag. */
    fun chachaSeal(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray =
        chacha(true, key, nonce, plaintext, aad)

    fun chachaOpen(key: ByteArray, nonce: ByteArray, sealed: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray = try {
        chacha(false, key, nonce, sealed, aad)
    } catch (e: InvalidCipherTextException) {
        throw IOException("ChaCha20-Poly1305 tag mismatch", e)
    }

    private fun chacha(encrypt: Boolean, key: ByteArray, nonce: ByteArray, input: ByteArray, aad: ByteArray): ByteArray {
        val cipher = ChaCha20Poly1305()
        cipher.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, aad))
        val out = ByteArray(cipher.getOutputSize(input.size))
        val written = cipher.processBytes(input, 0, input.size, out, 0)
        cipher.doFinal(out, written)
        return out
    }

    /** 4 zero bytes, then the 8 ASCII bytes of a label such as "PS-Msg05". */
    fun nonceLabel(label: String): ByteArray = ByteArray(4) + label.toByteArray(Charsets.US_ASCII)

    /** 4 zero bytes, then the counter as 64-bit little-endian. */
    fun nonce64(counter: Long): ByteArray = ByteArray(12) { if (it < 4) 0 else (counter ushr (8 * (it - 4))).toByte() }

    /** AES-128-CTR whose keystream runs on across applyKeystream calls, as one video stream needs. */
    class Aes128CtrStream(key: ByteArray, iv: ByteArray) {
        private val cipher = SICBlockCipher.newInstance(AESEngine.newInstance()).apply {
            init(true, ParametersWithIV(KeyParameter(key), iv))
        }

        /** XORs data with the next keystream bytes, in place. */
        fun applyKeystream(data: ByteArray) {
            cipher.processBytes(data, 0, data.size, data, 0)
        }
    }
}
