/*
 * A head unit's iAP2 side for tests: an Iap2LinkEngine on a DuplexStream that starts the link and
 * answers the control messages as a car does (identification, the MFi proof with a leaf
 * certificate from a test issuer, the hotspot credentials and the CarPlay endpoint), noting the
 * ones it received. issuerPem is what the app's issuer resource must hold for the proof to pass;
 * with earlyHotspot the car sends its credentials and endpoint unasked, right after identification.
 */
package io.github.lantevik.cardeck.iap2

import io.github.lantevik.cardeck.transport.DuplexStream
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import java.io.IOException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import java.util.Collections
import java.util.Date
import javax.crypto.Cipher
import kotlin.concurrent.thread

internal class ScriptedHeadUnit {
    val issuerKey = rsa()
    private val leafKey = rsa()
    val issuerPem = pem(certificate("CN=Test Issuer", issuerKey.public, issuerKey.private))
    val leafDer = certificate("CN=IPA_TEST", leafKey.public, issuerKey.private)
    val received: MutableList<Int> = Collections.synchronizedList(mutableListOf<Int>())
    var earlyHotspot = false

    /** The car: starts the link, answers each control message and notes the ones it received. */
    fun attach(stream: DuplexStream) {
        val engine = Iap2LinkEngine()
        val parser = Iap2Csm.Parser()
        fun now() = System.nanoTime() / 1_000_000
        fun reply(frame: Iap2Csm.Frame): ByteArray? = when (frame.messageId) {
            0x1D00 -> Iap2Csm.encode(
                0x1D01,
                Iap2Csm.string(0, "Car") + Iap2Csm.string(1, "Audi MIB3") + Iap2Csm.string(2, "Delphi") +
                    Iap2Csm.u16List(6, intArrayOf(0xAA01, 0xAA03, 0x5703, 0x4301)) +
                    Iap2Csm.u16List(7, intArrayOf(0x4E09, 0x5702, 0x4300)),
            )
            0xAA00 -> Iap2Csm.encode(0xAA01, Iap2Csm.param(0, leafDer))
            0xAA02 -> Iap2Csm.encode(0xAA03, Iap2Csm.param(0, sign(Iap2Csm.parseParams(frame.body).single().value)))
            0x5702 -> Iap2Csm.encode(0x5703, Iap2Csm.string(0, "CarNet") + Iap2Csm.string(1, "secret12") + Iap2Csm.u8(2, 2))
            0x4300 -> Iap2Csm.encode(0x4301, Iap2Csm.u16(4, 7000) + Iap2Csm.string(5, "192.168.1.1"))
            else -> null
        }
        fun pump() {
            generateSequence { engine.pollEvent() }.filterIsInstance<Iap2LinkEngine.Event.Control>()
                .flatMap { parser.offer(it.bytes) }.toList()
                .forEach { frame ->
                    received += frame.messageId
                    val early = if (earlyHotspot && frame.messageId == 0x1D00) listOf(0x5702, 0x4300) else emptyList()
                    (listOf(frame) + early.map { Iap2Csm.Frame(it, ByteArray(0)) }).forEach { reply(it)?.let { engine.sendControl(it, now()) } }
                }
            engine.takeOutput().takeIf { it.isNotEmpty() }?.let { runCatching { stream.write(it) } }
        }
        synchronized(engine) { engine.start(now()); pump() }
        thread(isDaemon = true) {
            val buffer = ByteArray(4096)
            while (true) {
                val count = try { stream.read(buffer) } catch (_: IOException) { -1 }
                if (count < 0) break
                synchronized(engine) { engine.feed(buffer.copyOf(count), now()); pump() }
            }
        }
        thread(isDaemon = true) {
            while (!engine.isDead) {
                Thread.sleep(20)
                synchronized(engine) { engine.advanceTime(now()); pump() }
            }
        }
    }

    /** The car's MFi answer: a PKCS#1 signature over the challenge, itself a SHA-1 digest. */
    fun sign(challenge: ByteArray): ByteArray =
        Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, leafKey.private) }
            .doFinal(SHA1_DIGEST_INFO + challenge)

    companion object {
        private val SHA1_DIGEST_INFO = byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14)

        fun rsa(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()

        fun pem(der: ByteArray) =
            "-----BEGIN CERTIFICATE-----\n${Base64.getMimeEncoder().encodeToString(der)}\n-----END CERTIFICATE-----\n".toByteArray()

        /** A v3 certificate without extensions (so not a CA) from Test Issuer, 2020 to 2040. */
        fun certificate(subject: String, key: PublicKey, signer: PrivateKey): ByteArray {
            val algorithm = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
            val tbs = V3TBSCertificateGenerator().apply {
                setSerialNumber(ASN1Integer(System.nanoTime()))
                setIssuer(X500Name("CN=Test Issuer"))
                setSubject(X500Name(subject))
                setStartDate(Time(Date(1_577_836_800_000L)))
                setEndDate(Time(Date(2_208_988_800_000L)))
                setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.encoded))
                setSignature(algorithm)
            }.generateTBSCertificate()
            val signature = Signature.getInstance("SHA256withRSA").apply { initSign(signer); update(tbs.encoded) }.sign()
            return DERSequence(arrayOf(tbs, algorithm, DERBitString(signature))).encoded
        }
    }
}
