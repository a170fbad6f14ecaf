/*
 * Iap2SenderSession against a head unit's side scripted here (an Iap2LinkEngine over
 * InMemoryStreamPair that answers the control messages as a car does): the session reaches the Wi-Fi
 * credentials and the CarPlay endpoint with the link generation read from the car's 0x1D01, and is
 * refused at the MFi step against the app's empty issuer resource. The MFi proof itself passes
 * against an issuer the test makes and fails for another issuer or another challenge.
 */
package io.github.lantevik.cardeck.iap2

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import io.github.lantevik.cardeck.HeadUnitProfile
import io.github.lantevik.cardeck.transport.DuplexStream
import io.github.lantevik.cardeck.transport.InMemoryStreamPair
import io.github.lantevik.cardeck.transport.Iap2LinkChannel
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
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

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class Iap2SenderSessionTest {
    private val issuerKey = rsa()
    private val leafKey = rsa()
    private val issuerPem = pem(certificate("CN=Test Issuer", issuerKey.public, issuerKey.private))
    private val leafDer = certificate("CN=IPA_TEST", leafKey.public, issuerKey.private)
    private val carReceived = Collections.synchronizedList(mutableListOf<Int>())

    @Test
    fun sessionReachesCredentialsAndEndpoint() {
        val lines = Collections.synchronizedList(mutableListOf<String>())
        val credentials = mutableListOf<Iap2SenderSession.WifiConfiguration>()
        val session = session(withIssuers(issuerPem), lines::add) { wifi, _ -> credentials += wifi }
        val endpoint = session.run(20_000, null)
        assertEquals(listOf(Iap2SenderSession.WifiConfiguration("CarNet", "secret12", 2)), credentials)
        assertEquals("CarNet", endpoint.ssid)
        assertEquals(7000, endpoint.airPlayPort)
        assertEquals(listOf("192.168.1.1"), endpoint.ipAddresses)
        assertTrue(endpoint.fromStartSession)
        assertEquals(ReceiverProfile.LinkGeneration.CLASSIC_MIB3, session.linkGeneration)
        assertTrue(0xAA05 in carReceived)
        assertTrue(lines.any { it.startsWith("iap2 tx=0x5702") })
        assertTrue(lines.any { it.startsWith("iap2 negotiation=start_session") })
    }

    @Test
    fun greetingThatBlockedLastTimeIsLeftOut() {
        val session = session(withIssuers(issuerPem), {}) { _, _ -> }
        assertTrue(session.run(20_000, 0x4E09).fromStartSession)
        assertFalse(0x4E09 in carReceived)
    }

    @Test
    fun carRefusedWithoutShippedIssuers() {
        val session = session(RuntimeEnvironment.getApplication(), {}) { _, _ -> }
        assertFails { session.run(20_000, null) }
        // run ends once 0xAA04 is queued; the car gets it a moment later.
        repeat(500) { if (0xAA04 !in carReceived) Thread.sleep(10) }
        assertTrue(0xAA04 in carReceived)
        assertFalse(0xAA05 in carReceived || 0x5702 in carReceived)
    }

    @Test
    fun proofAcceptedOnlyAgainstItsIssuerAndChallenge() {
        val session = session(RuntimeEnvironment.getApplication(), {}) { _, _ -> }
        val certificate = Iap2Csm.Frame(0xAA01, Iap2Csm.param(0, leafDer))
        val proof = StartMguProof(certificate, issuerPem.inputStream(), session)()
        VerifyMguResponse(proof, Iap2Csm.Frame(0xAA03, Iap2Csm.param(0, sign(proof.challenge))))()
        val other = StartMguProof(certificate, issuerPem.inputStream(), session)()
        assertFails { VerifyMguResponse(other, Iap2Csm.Frame(0xAA03, Iap2Csm.param(0, sign(proof.challenge))))() }
        // Same issuer name, another key.
        val stranger = rsa().let { pem(certificate("CN=Test Issuer", it.public, it.private)) }
        assertFails { StartMguProof(certificate, stranger.inputStream(), session)() }
    }

    private fun session(
        context: Context,
        log: (String) -> Unit,
        onWifi: (Iap2SenderSession.WifiConfiguration, Boolean) -> Unit,
    ): Iap2SenderSession {
        val pair = InMemoryStreamPair()
        headUnit(pair.sideB)
        return Iap2SenderSession(
            channel = Iap2LinkChannel(pair.sideA, "test") {},
            log = log,
            bluetoothAddress = "11:22:33:44:55:66",
            bluetoothName = "Phone",
            onWifiCredentials = onWifi,
            onCarPlayEndpoint = {},
            knownCarSsid = { null },
            context = context,
            profile = HeadUnitProfile.AUTO,
        )
    }

    /** The car: starts the link, answers each control message and notes the ones it received. */
    private fun headUnit(stream: DuplexStream) {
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
                .forEach { frame -> carReceived += frame.messageId; reply(frame)?.let { engine.sendControl(it, now()) } }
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
    private fun sign(challenge: ByteArray): ByteArray =
        Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, leafKey.private) }
            .doFinal(SHA1_DIGEST_INFO + challenge)

    /** The app's context with its issuer resource holding pem. */
    private fun withIssuers(pem: ByteArray): Context {
        val app = RuntimeEnvironment.getApplication()
        val resources = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun openRawResource(id: Int) = pem.inputStream()
        }
        return object : ContextWrapper(app) {
            override fun getResources() = resources
        }
    }

    private fun assertFails(block: () -> Unit) {
        try {
            block()
        } catch (_: IOException) {
            return
        }
        throw AssertionError("expected an IOException")
    }

    private companion object {
        val SHA1_DIGEST_INFO = byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14)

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
