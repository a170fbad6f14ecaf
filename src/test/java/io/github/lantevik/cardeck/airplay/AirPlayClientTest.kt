/*
 * AirPlayClient against a receiver's side written here on 127.0.0.1: pair-verify with a known
 * controller identity, sealed requests and replies, /info read into a display, the session and
 * screen SETUPs with RECORD, audio SETUPs refused, malformed and accepted, feedback reaching the
 * audio clock, iAP2 bytes on the tunnel and the control channel, a receiver mode message reaching
 * CarPlayModes, pair-setup when the receiver does not know the phone, and the dial loop's hooks
 * when a port refuses or a receiver hangs up while pairing.
 */
package io.github.lantevik.cardeck.airplay

import android.app.Application
import io.github.lantevik.cardeck.audio.CarPlayAudioClock
import io.github.lantevik.cardeck.audio.CarPlayAudioFormat
import io.github.lantevik.cardeck.iap2.Iap2LinkEngine
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.net.CarPlayCtrlInvite
import io.github.lantevik.cardeck.video.CarPlayDisplayNegotiation
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * JUnit builds a new instance for each test, so every test gets its own receiver and client;
 * Robolectric supplies the Application context the client takes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AirPlayClientTest {
    /**
     * A fixed seed makes the controller's public key the same on every run, so the receiver can be
     * built already knowing it.
     */
    private val controllerSeed = ByteArray(32) { 7 }
    private val identity = ControllerIdentity("PHONE-1", controllerSeed, Ed25519PrivateKeyParameters(controllerSeed, 0).generatePublicKey().encoded)
    private val receiver = Receiver(identity.publicKey)
    private val client = AirPlayClient(RuntimeEnvironment.getApplication(), null, {}, identity)

    /**
     * Closing the receiver closes its server sockets, which ends its accept loop and any blocked
     * acceptors.
     */
    @After
    fun stop() {
        client.close()
        receiver.close()
    }

    private fun endpoint(port: Int) = Iap2SenderSession.CarPlayEndpoint("car", "pw", port, null, 0, receiver.publicKey.toHexString(), null, null, listOf("127.0.0.1"))

    @Test
    fun pairsReadsInfoAndRunsStreams() {
        client.connect(endpoint(receiver.port))
        assertTrue(client.receiverKeyVerified)
        val negotiation = CarPlayDisplayNegotiation(null)
        // The 1280×720 checked next comes from the single display in the receiver's /info reply.
        client.info(negotiation, negotiation::beginInfoRequest)
        assertEquals(1280 to 720, negotiation.forSource().first?.geometry?.let { it.width to it.height })

        client.startSession()
        val touch = mutableMapOf<String, ByteArray?>()
        // The callback gets the HID descriptors keyed by uuid as a string: the /info entry with
        // uuid 7L arrives under "7" with its descriptor bytes.
        client.setupScreen(false) { touch.putAll(it) }
        assertTrue(receiver.screenConnected.poll(5, TimeUnit.SECONDS)!!)
        assertArrayEquals(byteArrayOf(5, 0xD, 9, 4), touch["7"])
        // RECORD falls through to the receiver's last branch, which answers 200 with an empty
        // body.
        assertEquals(200, client.recordStatus())

        val format = CarPlayAudioFormat(100L, "media", 1L shl 15, 48000, false, 250L)
        val statuses = mutableListOf<Int>()
        // The receiver's audioSetups counter scripts three replies: the first is status 453,
        // reported through the callback while setupAudio returns null.
        assertNull(client.setupAudio(format, ByteArray(32), statuses::add))
        assertEquals(listOf(453), statuses)
        // The second reply names a stream but has no dataPort or controlPort, and setupAudio
        // throws for it.
        assertThrows(IllegalArgumentException::class.java) { client.setupAudio(format, ByteArray(32)) }
        // The third reply carries ports 6001 and 6002.
        val stream = client.setupAudio(format, ByteArray(32))!!
        assertEquals(6001 to 6002, stream.port to stream.control)
        val clock = CarPlayAudioClock(stream).also(client::setAudioClock)
        // The receiver reads once, up to 64 bytes, from the tunnel and queues what arrived.
        assertTrue(client.tunnel!!.writeIapBytes(byteArrayOf(1, 2, 3)))
        assertArrayEquals(byteArrayOf(1, 2, 3), receiver.tunnelBytes.poll(5, TimeUnit.SECONDS))
        // The marker arrives through the receiver's /command branch, which queues the params.data
        // bytes.
        client.iap!!.armMib3()
        assertArrayEquals(Iap2LinkEngine.MARKER, receiver.iap.poll(5, TimeUnit.SECONDS))

        val screenOwnedByPhone = LinkedBlockingQueue<Boolean>()
        // The observer is called at once with the current state, so the first value is taken
        // without waiting for an event.
        client.modes.observeScreen { _, phone, _ -> screenOwnedByPhone.add(phone) }
        assertTrue(screenOwnedByPhone.take())
        // Pushed on the event channel as an unsolicited POST /command; after it, the observer
        // reports false.
        receiver.event(mapOf("type" to "modesChanged", "params" to mapOf("resources" to listOf(mapOf("resourceID" to 1L, "permanentEntity" to 2L)))))
        assertFalse(screenOwnedByPhone.poll(5, TimeUnit.SECONDS)!!)
        // Each /feedback reply carries a larger sampleTime (0, 352, 704, …), so the clock should
        // start advancing; this waits up to 10 s for that.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!clock.advancing && System.nanoTime() < deadline) Thread.sleep(100)
        assertTrue(clock.advancing)
        assertTrue(client.isSessionAlive())
    }

    @Test
    fun unknownPhonePairsBeforeVerify() {
        // With no stored key, the second pair-verify step answers 470, so the client must run
        // pair-setup; the last pair-setup step then stores the key it receives.
        receiver.controllerKey = null
        client.connect(endpoint(receiver.port))
        assertArrayEquals(identity.publicKey, receiver.controllerKey)
        assertTrue(client.receiverKeyVerified)
    }

    @Test
    fun failedDialsWakeAdvanceDiscardAndRefresh() {
        val local = InetAddress.getByName("127.0.0.1")
        // The socket is closed as soon as its port is read, so dials to that port are refused.
        val closedPort = ServerSocket(0, 1, local).use { it.localPort }
        // Accepts one connection and closes it at once, so a dial there is dropped during pairing.
        val hangUp = ServerSocket(0, 1, local).also { Thread { runCatching { it.accept().close() } }.start() }
        val invite = CarPlayCtrlInvite(local, local, null, 0L)
        val calls = mutableListOf<String>()
        // The first refresh returns the hang-up port and the second returns the working receiver;
        // matchInvite yields the invite only for the hang-up port.
        val host = hangUp.use {
            client.connect(
                endpoint(closedPort),
                refresh = { calls += "refresh"; endpoint(if (calls.count { it == "refresh" } == 1) hangUp.localPort else receiver.port) },
                matchInvite = { _, port -> invite.takeIf { port == hangUp.localPort } },
                discardInvite = { calls += "discard" },
                portWake = { calls += "wake$it" },
                retryAdvertise = { calls += "advertise$it" },
                advanceFallback = { calls += "fallback" },
            )
        }
        assertEquals("127.0.0.1", host)
        // The refused dial gives wake1, advertise1, fallback and refresh; the dropped dial gives
        // discard, advertise2 and refresh; the third dial succeeds.
        assertEquals(listOf("wake1", "advertise1", "fallback", "refresh", "discard", "advertise2", "refresh"), calls)
        assertTrue(client.isSessionAlive())
    }

    /** The receiver: answers pair-verify, then sealed RTSP requests; sends events on request. */
    private class Receiver(@Volatile var controllerKey: ByteArray?) : AutoCloseable {
        private val local = InetAddress.getByName("127.0.0.1")
        /**
         * Backlog 4 for control connections; the other servers take one connection each.
         */
        private val server = ServerSocket(0, 4, local)
        private val eventServer = ServerSocket(0, 1, local)
        private val screenServer = ServerSocket(0, 1, local)
        private val tunnelServer = ServerSocket(0, 1, local)
        val tunnelBytes = LinkedBlockingQueue<ByteArray>()
        /**
         * The receiver's own Ed25519 seed, which signs its pair-verify reply.
         */
        private val seed = ByteArray(32) { 3 }
        val publicKey: ByteArray = Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded
        val port = server.localPort
        val screenConnected = LinkedBlockingQueue<Boolean>()
        val iap = LinkedBlockingQueue<ByteArray>()
        /**
         * Scales each feedback sampleTime by 352, so successive replies move forward.
         */
        private var feedbacks = 0
        /**
         * Holds the event channel once the session SETUP has accepted it; event() takes it out and
         * puts it back, so a call blocks until the channel exists.
         */
        private val events = LinkedBlockingQueue<AirPlayChannel>()
        private var audioSetups = 0

        init {
            // accept throws once close() shuts the server, and the loop breaks; each connection is
            // served on its own thread.
            Thread { while (true) { val socket = runCatching { server.accept() }.getOrNull() ?: break; Thread { serve(AirPlayChannel(socket)) }.start() } }.start()
            Thread { runCatching { screenServer.accept(); screenConnected.add(true) } }.start()
        }

        fun event(command: Map<String, Any?>) = events.take().let {
            it.write(AirPlayMessage("POST /command RTSP/1.0", mapOf("CSeq" to "1"), BinaryPlist.encode(command)).encode())
            events.add(it)
        }

        /**
         * runCatching ends only this connection when a failed check, decode error or closed socket
         * throws.
         */
        private fun serve(channel: AirPlayChannel) = runCatching {
            // Per-connection state carried between requests: pair-verify step 1 fills ephemeral
            // and shared for step 3, and pair-setup step 3 fills srp for the last step.
            var ephemeral: AirPlayCrypto.X25519KeyPair? = null
            var phoneEphemeral = ByteArray(0)
            var shared = ByteArray(0)
            var srp = ByteArray(0)
            val salt = ByteArray(16) { 1 }
            val b = Srp6aClient.toBigInt(ByteArray(32) { 9 })
            // SRP-6a verifier g^x mod N, with x hashed from the fixed salt and a fixed identity
            // string.
            val v = Srp6aClient.g.modPow(Srp6aClient.toBigInt(AirPlayCrypto.sha512(salt, AirPlayCrypto.sha512("Pair-Setup:3939".toByteArray()))), Srp6aClient.n)
            // SRP-6a server public value B = k·v + g^b mod N, sent padded in the first pair-setup
            // reply.
            val bigB = Srp6aClient.k.multiply(v).add(Srp6aClient.g.modPow(b, Srp6aClient.n)).mod(Srp6aClient.n)
            // Every key derives from shared, so it is only usable after pair-verify step 1 on this
            // connection.
            fun key(salt: String, info: String) = AirPlayCrypto.hkdfSha512(shared, salt.toByteArray(), info.toByteArray())
            while (true) {
                val request = AirPlayMessage.read(channel.input) ?: break
                val path = request.line.split(' ')[1]
                // Empty bodies give null; TLV bodies fail plist parsing and also become null.
                val body = if (request.body.isEmpty()) null else runCatching { BinaryPlist.parse(request.body) as? Map<*, *> }.getOrNull()
                // The first streams entry decides which SETUP branch answers.
                val stream = (body?.get("streams") as? List<*>)?.firstOrNull() as? Map<*, *>
                // Set only after a verified pair-verify, so that reply goes out unsealed and the
                // channel is sealed just after writing it.
                var seal = false
                var status = 200
                val reply: Any? = when {
                    path == "/pair-setup" -> {
                        val tlv = Tlv8.decode(request.body)
                        // The first byte of item 6 picks the step; requests 1 and 3 get replies 2
                        // and 4, and any other value gets 6.
                        when (tlv[6]!![0].toInt()) {
                            1 -> Tlv8.encode(listOf(Tlv8.Item(6, byteArrayOf(2)), Tlv8.Item(2, salt), Tlv8.Item(3, Srp6aClient.pad(bigB))))
                            3 -> {
                                val a = Srp6aClient.toBigInt(tlv[3]!!)
                                // u = H(A, padded B); the session key is H((A·v^u)^b mod N), and
                                // the reply proof hashes A, the client's proof and that key.
                                val u = Srp6aClient.toBigInt(AirPlayCrypto.sha512(tlv[3]!!, Srp6aClient.pad(bigB)))
                                srp = AirPlayCrypto.sha512(Srp6aClient.toBytes(a.multiply(v.modPow(u, Srp6aClient.n)).modPow(b, Srp6aClient.n)))
                                Tlv8.encode(listOf(Tlv8.Item(6, byteArrayOf(4)), Tlv8.Item(4, AirPlayCrypto.sha512(tlv[3]!!, tlv[4]!!, srp))))
                            }
                            else -> {
                                // Opens item 5 with a key from the SRP session key and keeps item
                                // 3 of the decrypted TLV as the controller key.
                                val key = AirPlayCrypto.hkdfSha512(srp, "Pair-Setup-Encrypt-Salt".toByteArray(), "Pair-Setup-Encrypt-Info".toByteArray())
                                controllerKey = Tlv8.decode(AirPlayCrypto.chachaOpen(key, AirPlayCrypto.nonceLabel("PS-Msg05"), tlv[5]!!))[3]
                                Tlv8.encode(listOf(Tlv8.Item(6, byteArrayOf(6))))
                            }
                        }
                    }
                    path == "/pair-verify" -> {
                        val tlv = Tlv8.decode(request.body)
                        // The receiver signs its ephemeral key, its identifier and the phone's
                        // ephemeral key, then seals the identifier and signature under the
                        // pair-verify key.
                        if (tlv[6]!![0] == 1.toByte()) {
                            val pair = AirPlayCrypto.x25519Generate().also { ephemeral = it }
                            phoneEphemeral = tlv[3]!!
                            shared = AirPlayCrypto.x25519Shared(pair.privateKey, phoneEphemeral)
                            val signature = AirPlayCrypto.ed25519Sign(seed, pair.publicKey + "CAR".toByteArray() + phoneEphemeral)
                            val inner = Tlv8.encode(listOf(Tlv8.Item(1, "CAR".toByteArray()), Tlv8.Item(10, signature)))
                            val sealed = AirPlayCrypto.chachaSeal(key("Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info"), AirPlayCrypto.nonceLabel("PV-Msg02"), inner)
                            Tlv8.encode(listOf(Tlv8.Item(6, byteArrayOf(2)), Tlv8.Item(3, pair.publicKey), Tlv8.Item(5, sealed)))
                        } else if (controllerKey == null) {
                            // Status 470 with an empty body tells the client this phone is not
                            // known.
                            null.also { status = 470 }
                        } else {
                            val inner = Tlv8.decode(AirPlayCrypto.chachaOpen(key("Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info"), AirPlayCrypto.nonceLabel("PV-Msg03"), tlv[5]!!))
                            // Checks the phone's signature over both ephemeral keys and its
                            // identifier with the stored controller key; a mismatch throws and
                            // ends the connection.
                            check(AirPlayCrypto.ed25519Verify(controllerKey!!, phoneEphemeral + inner[1]!! + ephemeral!!.publicKey, inner[10]!!))
                            seal = true
                            Tlv8.encode(listOf(Tlv8.Item(6, byteArrayOf(4))))
                        }
                    }
                    path == "/info" -> mapOf(
                        "name" to "车机",
                        "displays" to listOf(mapOf("uuid" to "d1", "widthPixels" to 1280L, "heightPixels" to 720L, "maxFPS" to 60L)),
                        "hidDevices" to listOf(mapOf("uuid" to 7L, "displayUUID" to "d1", "hidDescriptor" to byteArrayOf(5, 0xD, 9, 4))),
                    )
                    // A SETUP without streams opens the session: one thread each accepts the event
                    // and tunnel connections, and the reply gives their ports.
                    request.line.startsWith("SETUP") && stream == null -> {
                        Thread {
                            val events = AirPlayChannel(eventServer.accept())
                            events.seal(key("Events-Salt", "Events-Write-Encryption-Key"), key("Events-Salt", "Events-Read-Encryption-Key"))
                            this.events.add(events)
                            // Reads and discards until EOF, so the event channel stays open for
                            // event().
                            while (AirPlayMessage.read(events.input) != null) Unit
                        }.start()
                        Thread {
                            val tunnel = AirPlayChannel(tunnelServer.accept())
                            tunnel.seal(key("IAP-Tunnel-Salt", "IAP-Tunnel-Read-Key"), key("IAP-Tunnel-Salt", "IAP-Tunnel-Write-Key"))
                            val buffer = ByteArray(64)
                            tunnelBytes.add(buffer.copyOf(tunnel.input.read(buffer)))
                        }.start()
                        mapOf("eventPort" to eventServer.localPort.toLong(), "iapTunnelPort" to tunnelServer.localPort.toLong())
                    }
                    // Type 110 is answered with the screen server's port, which sets
                    // screenConnected once dialed.
                    request.line.startsWith("SETUP") && (stream?.get("type") as? Number)?.toLong() == 110L ->
                        mapOf("streams" to listOf(mapOf("type" to 110L, "dataPort" to screenServer.localPort.toLong())))
                    // The post-increment lets the first audio SETUP see 0, the second 1 and any
                    // later one the full reply.
                    request.line.startsWith("SETUP") -> when (audioSetups++) {
                        0 -> null.also { status = 453 }
                        1 -> mapOf("streams" to listOf(mapOf("type" to 100L)))
                        else -> mapOf("streams" to listOf(mapOf("type" to 100L, "dataPort" to 6001L, "controlPort" to 6002L)))
                    }
                    path == "/feedback" -> mapOf("streams" to listOf(mapOf("type" to 100L, "sampleTime" to 352.0 * feedbacks++)))
                    path == "/command" -> null.also { ((body?.get("params") as? Map<*, *>)?.get("data") as? ByteArray)?.let(iap::add) }
                    else -> null
                }
                // TLV replies go out as raw bytes, null as an empty body and anything else as a
                // binary plist.
                val bytes = when (reply) {
                    is ByteArray -> reply
                    null -> ByteArray(0)
                    else -> BinaryPlist.encode(reply)
                }
                // Reads the request's CSeq under the lower-case key "cseq" and echoes it, or an
                // empty value if none was sent.
                channel.write(AirPlayMessage("RTSP/1.0 $status X", mapOf("CSeq" to request.headers["cseq"].orEmpty()), bytes).encode())
                if (seal) channel.seal(key("Control-Salt", "Control-Read-Encryption-Key"), key("Control-Salt", "Control-Write-Encryption-Key"))
            }
        }

        /**
         * Closing the servers breaks the accept loop and makes any pending accept throw.
         */
        override fun close() {
            listOf(server, eventServer, screenServer, tunnelServer).forEach { it.close() }
        }
    }
}
