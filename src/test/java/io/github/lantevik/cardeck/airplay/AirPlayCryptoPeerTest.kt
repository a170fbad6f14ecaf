/*
 * The phone's pairing and stream sealing against a receiver written here with the same primitives:
 * the receiver runs the SRP-6a server side and answers pair-setup M1..M6 and pair-verify M1..M4,
 * checking the phone's signatures, and opens the audio packets and video frames the phone seals.
 */
package io.github.lantevik.cardeck.airplay

import io.github.lantevik.cardeck.audio.CarPlayAudioFormat
import io.github.lantevik.cardeck.audio.CarPlayAudioPackets
import io.github.lantevik.cardeck.audio.CarPlayAudioStream
import io.github.lantevik.cardeck.video.CarPlayVideo
import io.github.lantevik.cardeck.video.NativeFrame
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random

class AirPlayCryptoPeerTest {
    private val c = AirPlayCrypto
    private fun utf8(text: String) = text.toByteArray()
    private fun seed() = Random.nextBytes(32)
    /**
     * Derives the 32-byte Ed25519 public key from a seed with BouncyCastle, so each identity's
     * public half always matches the seed that signs for it.
     */
    private fun publicOf(seed: ByteArray) =
        org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded
    /**
     * Builds a TLV8 message from (type, value) pairs in argument order, e.g. tlv(6 to
     * byteArrayOf(2)) is the state item alone.
     */
    private fun tlv(vararg items: Pair<Int, ByteArray>) = Tlv8.encode(items.map { Tlv8.Item(it.first, it.second) })

    private val phoneSeed = seed()
    private val phone = ControllerIdentity("phone-id", phoneSeed, publicOf(phoneSeed))
    /**
     * The car's long-term signing seed; both receivers sign with it, and the tests check the phone
     * against carPublic.
     */
    private val carSeed = seed()
    private val carPublic = publicOf(carSeed)

    /** The receiver's half of pair-setup; it records whether the phone's M5 signature held. */
    private inner class SetupReceiver : TlvTransport {
        val salt = Random.nextBytes(16)
        private val n = Srp6aClient.n
        // Password verifier v = g^x mod n, where x is the SHA-512 of the salt and the hash of the
        // fixed identity string the phone also uses.
        private val v = Srp6aClient.g.modPow(
            Srp6aClient.toBigInt(c.sha512(salt, c.sha512(utf8("Pair-Setup:3939")))), n,
        )
        // The server's secret exponent; bPub is B = k·v + g^b mod n, the public value sent in M2.
        private val b = BigInteger(1, Random.nextBytes(32))
        private val bPub = Srp6aClient.multiplier().multiply(v).add(Srp6aClient.g.modPow(b, n)).mod(n)
        // Set only when M3 arrives, so the M5 branch needs the phone to send M1, M3 and M5 in that
        // order.
        private lateinit var key: ByteArray
        var phoneSignatureValid = false

        private fun hkdf(name: String) = c.hkdfSha512(key, utf8("Pair-Setup-$name-Salt"), utf8("Pair-Setup-$name-Info"))

        override fun exchange(path: String, body: ByteArray): ByteArray {
            assertEquals("/pair-setup", path)
            val m = Tlv8.decode(body)
            // Chooses the reply from the state item (type 6): 1 gives M2, 3 gives M4, and any
            // other value is handled as M5.
            return when (m[6]!![0].toInt()) {
                1 -> tlv(6 to byteArrayOf(2), 2 to salt, 3 to Srp6aClient.pad(bPub))
                3 -> {
                    val a = m[3]!!
                    // The scrambler u = H(A | pad(B)); padding B to the modulus length keeps both
                    // sides hashing the same bytes.
                    val u = Srp6aClient.toBigInt(c.sha512(a, Srp6aClient.pad(bPub)))
                    // Server-side secret S = (A·v^u)^b mod n, which equals the phone's S when both
                    // used the same password.
                    val s = Srp6aClient.toBigInt(a).multiply(v.modPow(u, n)).modPow(b, n)
                    key = c.sha512(Srp6aClient.toBytes(s))
                    val hn = c.sha512(Srp6aClient.toBytes(n))
                    val hg = c.sha512(Srp6aClient.toBytes(Srp6aClient.g))
                    // H(n) xor H(g) byte by byte over the 64-byte SHA-512 digests; this is the
                    // first input to the M1 proof.
                    val xor = ByteArray(64) { (hn[it].toInt() xor hg[it].toInt()).toByte() }
                    val m1 = c.sha512(xor, c.sha512(utf8("Pair-Setup")), salt, a, Srp6aClient.pad(bPub), key)
                    // The phone's proof arrives in item 4; a mismatch fails the test here, before
                    // any M4 is sent.
                    assertArrayEquals(m1, m[4])
                    // The server proof H(A, M1, K) lets the phone confirm the receiver derived the
                    // same key.
                    tlv(6 to byteArrayOf(4), 4 to c.sha512(a, m1, key))
                }
                else -> {
                    val enc = hkdf("Encrypt")
                    val inner = Tlv8.decode(c.chachaOpen(enc, c.nonceLabel("PS-Msg05"), m[5]!!))
                    // The phone signs the HKDF output, its identifier (item 1) and its public key
                    // (item 3), and the receiver checks that with the key from item 3.
                    phoneSignatureValid = c.ed25519Verify(inner[3]!!, hkdf("Controller-Sign") + inner[1]!! + inner[3]!!, inner[10]!!)
                    val id = utf8("car-id")
                    // The accessory signature covers the HKDF output, the car's id and its public
                    // key, which the phone checks against this same layout.
                    val sig = c.ed25519Sign(carSeed, hkdf("Accessory-Sign") + id + carPublic)
                    val sub = tlv(1 to id, 3 to carPublic, 10 to sig)
                    tlv(6 to byteArrayOf(6), 5 to c.chachaSeal(enc, c.nonceLabel("PS-Msg06"), sub))
                }
            }
        }
    }

    @Test
    fun pairSetupExchangesLongTermIdentities() {
        val receiver = SetupReceiver()
        // run returns a nullable identity; the !! fails the test if pairing gave none.
        val identity = PairSetupClient(phone, receiver) {}.run()!!
        assertTrue(receiver.phoneSignatureValid)
        assertEquals("car-id", identity.pairingId)
        assertArrayEquals(carPublic, identity.publicKey)
    }

    /** The receiver's half of pair-verify; it keeps the shared secret and checks the phone's M3. */
    private inner class VerifyReceiver : TlvTransport {
        /**
         * A fresh X25519 pair for each receiver, so each run derives a new shared secret.
         */
        private val ephemeral = c.x25519Generate()
        lateinit var shared: ByteArray
        var phoneSignatureValid = false

        override fun exchange(path: String, body: ByteArray): ByteArray {
            assertEquals("/pair-verify", path)
            val m = Tlv8.decode(body)
            // State 1 is M1 with the phone's ephemeral key in item 3; every other request is
            // treated as M3.
            if (m[6]!![0].toInt() == 1) {
                val phonePk = m[3]!!
                shared = c.x25519Shared(ephemeral.privateKey, phonePk)
                val id = utf8("car-id")
                // The receiver signs its ephemeral key, its id and the phone's ephemeral key in
                // that order, and the client checks this against the long-term key it is given.
                val sig = c.ed25519Sign(carSeed, ephemeral.publicKey + id + phonePk)
                val sealed = c.chachaSeal(encryptKey(), c.nonceLabel("PV-Msg02"), tlv(1 to id, 10 to sig))
                // Kept for the M3 check, which needs the phone's ephemeral key from M1.
                phonePkSeen = phonePk
                return tlv(6 to byteArrayOf(2), 3 to ephemeral.publicKey, 5 to sealed)
            }
            val inner = Tlv8.decode(c.chachaOpen(encryptKey(), c.nonceLabel("PV-Msg03"), m[5]!!))
            // Checked with the phone's long-term key over phone ephemeral, phone id and receiver
            // ephemeral, the mirror of the receiver's own signature.
            phoneSignatureValid = c.ed25519Verify(phone.publicKey, phonePkSeen + inner[1]!! + ephemeral.publicKey, inner[10]!!)
            return tlv(6 to byteArrayOf(4))
        }

        private lateinit var phonePkSeen: ByteArray
        private fun encryptKey() = c.hkdfSha512(shared, utf8("Pair-Verify-Encrypt-Salt"), utf8("Pair-Verify-Encrypt-Info"))
    }

    @Test
    fun pairVerifyAgreesOnControlKeysAndChecksTheReceiver() {
        val receiver = VerifyReceiver()
        val keys = PairVerifyClient(phone, receiver) {}.run(carPublic, requireReceiverProof = true)
        assertTrue(receiver.phoneSignatureValid)
        assertArrayEquals(carPublic, keys.receiverPublicKey)
        val write = c.hkdfSha512(receiver.shared, utf8("Control-Salt"), utf8("Control-Write-Encryption-Key"))
        // Opening the phone's sealed byte with a key derived on the receiver's side shows both
        // derived the same control write key.
        assertArrayEquals(byteArrayOf(5), c.chachaOpen(write, c.nonce64(0), c.chachaSeal(keys.phoneWriteKey, c.nonce64(0), byteArrayOf(5))))
        // Another car's key does not verify the receiver's signature.
        assertThrows(PairVerifyClient.ReceiverProofMismatch::class.java) {
            // The fresh receiver still signs with carSeed, but the client expects a random key, so
            // the proof cannot verify.
            PairVerifyClient(phone, VerifyReceiver()) {}.run(publicOf(seed()), requireReceiverProof = true)
        }
    }

    @Test
    fun audioPacketsOpenAtTheReceiver() {
        val key = Random.nextBytes(32)
        val packets = CarPlayAudioPackets(CarPlayAudioStream(CarPlayAudioFormat(100, "media", 0x8000, 48000, false, 0), 1, 0, 0, key))
        // Two packets, so the trailing counter must read 0 and then 1.
        repeat(2) { index ->
            val pcm = Random.nextBytes(1408)
            val packet = packets.data(pcm)
            // The last 8 bytes carry the packet counter in little-endian order, and it is also the
            // ChaCha nonce.
            val counter = ByteBuffer.wrap(packet, packet.size - 8, 8).order(ByteOrder.LITTLE_ENDIAN).long
            assertEquals(index.toLong(), counter)
            // Ciphertext and tag lie between the 12-byte header and the counter; header bytes 4 to
            // 12 are passed as associated data.
            val sealed = packet.copyOfRange(12, packet.size - 8)
            val opened = c.chachaOpen(key, c.nonce64(counter), sealed, packet.copyOfRange(4, 12))
            // The plaintext is the PCM with each byte pair swapped (index xor 1), e.g. a,b,c,d
            // opens as b,a,d,c.
            assertArrayEquals(ByteArray(pcm.size) { pcm[it xor 1] }, opened)
            // Changing one ciphertext byte must make the tag check throw IOException.
            sealed[0] = (sealed[0] + 1).toByte()
            assertThrows(IOException::class.java) { c.chachaOpen(key, c.nonce64(counter), sealed, packet.copyOfRange(4, 12)) }
        }
        // 2.5 s on the sender's clock: 2 seconds, then half a second as 0x80000000.
        val sync = packets.sync(1, true, TimingServer.ntpFromNanos(2_500_000_000L))
        // Bytes 8 to 16 of the sync packet are the NTP seconds and fraction, both big-endian.
        assertArrayEquals(byteArrayOf(0, 0, 0, 2, 0x80.toByte(), 0, 0, 0), sync.copyOfRange(8, 16))
    }

    @Test
    fun videoFramesOpenAtTheReceiver() {
        val key = Random.nextBytes(32)
        val iv = Random.nextBytes(16)
        val unit = byteArrayOf(0, 0, 0, 1, 0x65, 1, 2, 3)
        val frame = NativeFrame(unit, byteArrayOf(0x67, 0x42, 0, 0x1f), byteArrayOf(0x68, 0x3c), 800, 480, true)
        // The Annex B start code 0,0,0,1 becomes the 4-byte big-endian length 4 of the NAL unit
        // 0x65,1,2,3.
        val avcc = byteArrayOf(0, 0, 0, 4, 0x65, 1, 2, 3)
        for (cipher in listOf(StreamFrameCipher.ChaCha(key), StreamFrameCipher.AesCtr(key.copyOf(16), iv))) {
            val out = ByteArrayOutputStream()
            val video = CarPlayVideo(out, cipher, false)
            assertTrue(video.send(frame, true) && video.send(frame, false))
            val stream = ByteBuffer.wrap(out.toByteArray())
            // One AES-CTR stream for the whole output, so its keystream advances across frames and
            // must be applied in record order.
            val peerAes = AirPlayCrypto.Aes128CtrStream(key.copyOf(16), iv)
            var sequence = 0L
            while (stream.hasRemaining()) {
                // Each record is a 128-byte header whose first 4 bytes (little-endian) give the
                // body length.
                val header = ByteArray(128).also { stream.get(it) }
                val body = ByteArray(ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).int).also { stream.get(it) }
                // Records with a nonzero header byte 4 are skipped and do not advance the
                // sequence, which is the ChaCha nonce.
                if (header[4].toInt() != 0) continue
                val plain = when (cipher) {
                    is StreamFrameCipher.ChaCha -> c.chachaOpen(key, c.nonce64(sequence), body, header)
                    is StreamFrameCipher.AesCtr -> body.also { peerAes.applyKeystream(it) }
                }
                assertArrayEquals(avcc, plain)
                sequence++
            }
            // Exactly two frame records must be found, one for each send call.
            assertEquals(2L, sequence)
        }
    }
}
