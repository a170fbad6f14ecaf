/*
 * The phone's side of one CarPlay AirPlay session, plus the retry interval between pairing tries.
 *
 * connect dials the receiver over the hotspot's Network (the dial hooks refresh the endpoint, match
 * and discard control invites, advance the fallback port, wake a refusing port and re-advertise)
 * and pairs on the plain connection: it is the TlvTransport of PairVerifyClient, falling back to
 * PairSetupClient once, with a ControllerIdentity kept in shared preferences. The ControlKeys that
 * pair-verify derives then seal the control channel (AirPlayChannel: 2-byte length, ChaCha20-
 * Poly1305 with a per-direction counter nonce). Requests and replies are RTSP-style messages with
 * BinaryPlist bodies: GET /info (read into a DisplayAnnouncement for a CarPlayDisplayNegotiation),
 * the session SETUP (TimingServer port in, event port out), the screen SETUP (a CarPlayVideo on the
 * stream's data port with a StreamFrameCipher), RECORD, audio SETUP/TEARDOWN and /feedback, whose
 * replies feed the audio clock. The receiver's requests arrive on the sealed event channel:
 * modesChanged feeds CarPlayModes, iAPSendMessage feeds the VirtualIap2Link, whose bytes go back as
 * event or control iAPSendMessage commands, or on the iAP tunnel when the receiver opens one. The
 * small function objects beside this file (Csm*, Frame*, EaDataByteHex, ControlIntHex, NowMillis,
 * NullToText) format its log lines.
 */
package io.github.lantevik.cardeck.airplay

import android.content.Context
import android.net.Network
import android.util.Base64
import io.github.lantevik.cardeck.audio.CarPlayAudioClock
import io.github.lantevik.cardeck.audio.CarPlayAudioFormat
import io.github.lantevik.cardeck.audio.CarPlayAudioStream
import io.github.lantevik.cardeck.iap2.Iap2Csm
import io.github.lantevik.cardeck.iap2.Iap2MessageIds
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.net.CarPlayCtrlInvite
import io.github.lantevik.cardeck.net.TcpLiveness
import io.github.lantevik.cardeck.video.CarPlayDisplayNegotiation
import io.github.lantevik.cardeck.video.CarPlayVideo
import io.github.lantevik.cardeck.video.DisplayAnnouncement
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/** 将上一次发送端失败映射为下一次短配对超时前的重试间隔。 */
fun pairingRetryBackoffMs(failureMessage: String): Long {
    val failedAuthentication = failureMessage.contains("403")
    return if (failedAuthentication) {
        5000L
    } else {
        500L
    }
}

/**
 * AirPlay 会话客户端：配对、加密控制通道、/info、屏幕与音频流、模式与 iAP 通道。
 * 调用顺序：connect → info → startSession → setupScreen → recordStatus → setupAudio…，最后 close。
 */
class AirPlayClient(
    private val context: Context,
    private val network: Network?,
    private val log: (String) -> Unit,
    private val identity: ControllerIdentity = persistedIdentity(context),
) : Closeable {
    private val random = SecureRandom()
    private val sessionId = random.nextInt().toUInt().toString()
    private var host = ""
    private var control: AirPlayChannel? = null
    private var events: AirPlayChannel? = null
    private var screen: Socket? = null
    private var timing: TimingServer? = null
    private var keys: PairVerifyClient.ControlKeys? = null
    private var cseq = 0
    private val modesSeen = AtomicBoolean()
    private val endLock = Any()
    private var iapTraced = 0
    @Volatile private var clock: CarPlayAudioClock? = null
    @Volatile private var closed = false

    /** Why the session ended: control_eof, control_read_io or closed; null while it runs. */
    @Volatile var endReason: String? = null
        private set

    /** True when pair-verify checked the receiver's signature against its known public key. */
    val receiverKeyVerified: Boolean get() = keys?.receiverPublicKey != null

    /** Key for the audio streams of this session (shk); null until paired. */
    var sessionKey: ByteArray? = null
        private set

    /** The last /info reply and the display chosen from it. */
    var info: Map<*, *>? = null
        private set
    var display: DisplayAnnouncement? = null
        private set

    /** The virtual iAP2 link over this session; set by startSession. */
    var iap: VirtualIap2Link? = null
        private set

    /** The iAP tunnel, when the receiver opened one in the session SETUP reply. */
    @Volatile var tunnel: IapTunnelClient? = null
        private set

    val modes = CarPlayModes { resources ->
        try {
            command("changeModes", mapOf("resources" to resources)) == 200
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Dials each host of the endpoint until one pairs; between rounds it re-advertises, advances
     * the fallback port when every host refused, waits pairingRetryBackoffMs and refreshes the
     * endpoint. Returns the host that paired; throws IOException once timeoutMs has passed.
     */
    fun connect(
        endpoint: Iap2SenderSession.CarPlayEndpoint,
        timeoutMs: Long = 30_000L,
        refresh: (Iap2SenderSession.CarPlayEndpoint) -> Iap2SenderSession.CarPlayEndpoint = { it },
        matchInvite: (String, Int) -> CarPlayCtrlInvite? = { _, _ -> null },
        discardInvite: (CarPlayCtrlInvite) -> Unit = {},
        advanceFallback: () -> Unit = {},
        portWake: (Int) -> Unit = {},
        retryAdvertise: (Int) -> Unit = {},
        retainedAvailable: () -> Boolean = { true },
        requireReceiverProof: Boolean = false,
    ): String {
        val started = NowMillis()
        var current = endpoint
        var failure = "no address"
        var rounds = 0
        var wakes = 0
        while (true) {
            if (closed) throw IOException("AirPlay client closed")
            if (!retainedAvailable()) throw IOException("retained hotspot no longer available")
            var refusedAll = true
            for (address in current.ipAddresses) {
                val invite = matchInvite(address, current.airPlayPort)
                try {
                    log("AIRPLAY: 连接 $address:${current.airPlayPort} 邀请=${invite != null}")
                    control = AirPlayChannel(dial(address, current.airPlayPort, 5_000)).also {
                        it.socket.soTimeout = 10_000
                        TcpLiveness.configure(it.socket, "control", log)
                    }
                    host = address
                    pair(current.publicKey, requireReceiverProof)
                    log("AIRPLAY: ✓ 已配对 $address:${current.airPlayPort} 接收端公钥校验=$receiverKeyVerified 用时=${NowMillis() - started}ms")
                    return address
                } catch (e: IOException) {
                    control?.close()
                    control = null
                    failure = "${e.javaClass.simpleName} ${e.message}"
                    log("AIRPLAY: $address:${current.airPlayPort} 失败 $failure")
                    if (e is ConnectException) portWake(++wakes) else refusedAll = false
                    invite?.let(discardInvite)
                }
            }
            if (NowMillis() - started >= timeoutMs) throw IOException("AirPlay connect failed: $failure")
            retryAdvertise(++rounds)
            if (refusedAll) advanceFallback()
            Thread.sleep(pairingRetryBackoffMs(failure))
            current = refresh(current)
        }
    }

    /** Runs the optional pre-request hook, reads /info and resolves the negotiation from it. */
    fun info(negotiation: CarPlayDisplayNegotiation, beforeRequest: () -> Unit = {}): Map<*, *> {
        beforeRequest()
        val reply = request("GET", "/info")
        if (reply.status != 200) throw IOException("/info status ${reply.status}")
        val parsed = dictionary(reply)
        val selected = DisplayAnnouncement.select(parsed)
        info = parsed
        display = selected
        negotiation.resolve(selected)
        log("AIRPLAY: /info name=${NullToText(parsed["name"] as? String)} model=${NullToText(parsed["model"] as? String)} 屏幕=${selected?.geometry?.let { "${it.width}x${it.height}@${it.maxFps}" }}")
        return parsed
    }

    /**
     * Session SETUP: starts the timing server, opens the sealed event channel and the iAP tunnel
     * the reply names, creates the iAP2 link and the feedback loop.
     */
    fun startSession() {
        val keys = checkNotNull(keys) { "not paired" }
        val timing = TimingServer(network).also { this.timing = it }
        val reply = request("SETUP", url(), plist(
            "timingProtocol" to "NTP",
            "timingPort" to timing.port.toLong(),
            "sessionUUID" to UUID.randomUUID().toString().uppercase(Locale.ROOT),
            "deviceID" to identity.pairingId,
        ))
        if (reply.status != 200) throw IOException("session SETUP status ${reply.status}")
        val params = dictionary(reply)
        val eventPort = (params["eventPort"] as? Number)?.toInt()
        require(eventPort != null && eventPort in 1..65_535) { "session SETUP reply lacks eventPort" }
        events = AirPlayChannel(dial(host, eventPort, 5_000)).also { channel ->
            TcpLiveness.configure(channel.socket, "event", log)
            channel.seal(derive(keys, "Events-Salt", "Events-Read-Encryption-Key"), derive(keys, "Events-Salt", "Events-Write-Encryption-Key"))
            daemon("airplay-events") { readEvents(channel) }
        }
        (params["iapTunnelPort"] as? Number)?.toInt()?.let { port ->
            tunnel = IapTunnelClient(AirPlayChannel(dial(host, port, 5_000)).apply {
                seal(derive(keys, "IAP-Tunnel-Salt", "IAP-Tunnel-Write-Key"), derive(keys, "IAP-Tunnel-Salt", "IAP-Tunnel-Read-Key"))
            })
        }
        iap = VirtualIap2Link(log, ::sendEventIap, ::sendControlIap, { tunnel }, ::isSessionAlive, context, NowMillis, NullToText).apply {
            onEaData = { bytes -> log("AIRPLAY: EA ${bytes.size}B ${bytes.take(24).joinToString("", transform = EaDataByteHex)}") }
            onNavKey = { log("AIRPLAY: 导航键 ${CsmButtonName(it)}") }
            onMediaKey = { log("AIRPLAY: 媒体键 ${CsmButtonName(it)}") }
        }
        tunnel?.let { daemon("airplay-iap-tunnel") { it.pump() } }
        daemon("airplay-feedback") { feedbackLoop() }
        log("AIRPLAY: 会话 SETUP 完成 eventPort=$eventPort timingPort=${timing.port} 隧道=${tunnel != null}")
    }

    /**
     * Screen SETUP: connects to the stream's data port and returns the CarPlayVideo that writes
     * it; the touch devices of the chosen display then go to onProperties (uuid → descriptor).
     */
    internal fun setupScreen(keepAliveWithStats: Boolean, onProperties: (Map<String, ByteArray?>) -> Unit = {}): CarPlayVideo {
        val keys = checkNotNull(keys) { "not paired" }
        val id = random.nextLong() ushr 1
        val reply = request("SETUP", url(), plist("streams" to listOf(listOfNotNull(
            "type" to 110L, "streamConnectionID" to id, display?.uuid?.let { "displayUUID" to it },
        ).toMap())))
        if (reply.status != 200) throw IOException("screen SETUP status ${reply.status}")
        val port = port(stream(reply, 110L), "dataPort")
        val socket = dial(host, port, 5_000).also { screen = it }
        val key = derive(keys, "DataStream-Salt$id", "DataStream-Output-Encryption-Key")
        log("AIRPLAY: 屏幕流 SETUP dataPort=$port stream=$id")
        val display = display
        onProperties((info?.get("hidDevices") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
            .filter { display?.ownsHid(it) ?: true }
            .mapNotNull { hid -> hid["uuid"]?.toString()?.let { it to hid["hidDescriptor"] as? ByteArray } }.toMap())
        return CarPlayVideo(socket.getOutputStream().buffered(), StreamFrameCipher.ChaCha(key), keepAliveWithStats)
    }

    /** Sends RECORD; the status, or null when the control channel failed. */
    fun recordStatus(): Int? = try {
        request("RECORD", url()).status.also { log("AIRPLAY: RECORD → $it") }
    } catch (e: IOException) {
        log("AIRPLAY: RECORD 失败 ${e.javaClass.simpleName}")
        null
    }

    /** Audio SETUP for one format; null when the receiver declines (its status goes to onStatus). */
    internal fun setupAudio(format: CarPlayAudioFormat, key: ByteArray, onStatus: (Int) -> Unit = {}): CarPlayAudioStream? {
        val id = random.nextLong() ushr 1
        val reply = request("SETUP", url(), plist("streams" to listOf(mapOf(
            "type" to format.type, "audioType" to format.usage, "audioFormat" to format.bit,
            "sr" to format.rate.toLong(), "spf" to format.samples.toLong(), "latencyMs" to format.latencyMs,
            "streamConnectionID" to id, "shk" to key,
        ))))
        log("AIRPLAY: 音频 SETUP ${format.preferenceKey}@${format.rate} → ${reply.status}")
        if (reply.status != 200) {
            onStatus(reply.status)
            return null
        }
        val stream = stream(reply, format.type)
        return CarPlayAudioStream(format, id, port(stream, "dataPort"), (stream["controlPort"] as? Number)?.toInt() ?: 0, key)
    }

    /** While set, every /feedback reply goes to the clock. */
    internal fun setAudioClock(clock: CarPlayAudioClock?) {
        this.clock = clock
    }

    /** Tears down one audio stream. */
    internal fun endAudio(stream: CarPlayAudioStream) {
        val reply = request("TEARDOWN", url(), plist("streams" to listOf(mapOf(
            "type" to stream.format.type, "streamConnectionID" to stream.id,
        ))))
        log("AIRPLAY: 音频 TEARDOWN stream=${stream.id} → ${reply.status}")
    }

    fun isSessionAlive(): Boolean = !closed && endReason == null && control != null

    override fun close() {
        closed = true
        end("closed")
        modes.closeRequests()
        timing?.close()
        listOf(control, events, tunnel?.channel).forEach { it?.close() }
        runCatching { screen?.close() }
    }

    /** Raw iAP2 bytes on the tunnel the receiver opened; the car's bytes go to the link. */
    inner class IapTunnelClient internal constructor(internal val channel: AirPlayChannel) {
        fun writeIapBytes(bytes: ByteArray): Boolean = try {
            traceIap("tunnel→", bytes)
            channel.write(bytes)
            true
        } catch (e: IOException) {
            false
        }

        internal fun pump() {
            val buffer = ByteArray(4096)
            while (true) {
                val n = try { channel.input.read(buffer) } catch (e: IOException) { -1 }
                if (n < 0) break
                buffer.copyOf(n).let { traceIap("tunnel←", it); iap?.onCarBytes(it) }
            }
            channel.close()
            if (tunnel === this) tunnel = null
        }
    }

    private fun pair(publicKey: String?, requireProof: Boolean) {
        val transport = TlvTransport { path, body ->
            val reply = request("POST", path, body, "application/octet-stream")
            if (reply.status != 200) throw IOException("$path status ${reply.status}")
            reply.body
        }
        val known = publicKey?.let { runCatching { it.hexToByteArray() }.getOrNull() }?.takeIf { it.size == 32 }
        val verify = PairVerifyClient(identity, transport, log)
        val keys = try {
            verify.run(known, requireProof)
        } catch (e: PairVerifyClient.ReceiverProofMismatch) {
            throw e
        } catch (e: IOException) {
            log("AIRPLAY: pair-verify 未通过（${e.message}）→ pair-setup")
            val receiver = PairSetupClient(identity, transport, log).run()
            verify.run(receiver?.publicKey ?: known, requireProof)
        }
        checkNotNull(control).seal(keys.phoneWriteKey, keys.phoneReadKey)
        this.keys = keys
        sessionKey = ByteArray(32).also(random::nextBytes)
    }

    /** One request on the control channel; after pairing, an I/O failure ends the session. */
    @Synchronized
    private fun request(method: String, path: String, body: ByteArray = ByteArray(0), type: String = PLIST): AirPlayMessage {
        val channel = control ?: throw IOException("control channel not open")
        try {
            channel.write(AirPlayMessage("$method $path RTSP/1.0", mapOf("CSeq" to "${++cseq}", "Content-Type" to type), body).encode())
            return AirPlayMessage.read(channel.input) ?: throw EOFException("control channel closed")
        } catch (e: IOException) {
            // A failure while pairing only fails that dial; connect tries the next host.
            if (keys != null) end(if (e is EOFException) "control_eof" else "control_read_io")
            throw e
        }
    }

    private fun command(type: String, params: Map<String, Any?>): Int =
        request("POST", "/command", plist("type" to type, "params" to params)).status

    private fun sendControlIap(bytes: ByteArray) {
        traceIap("control→", bytes)
        try {
            command("iAPSendMessage", mapOf("data" to bytes))
        } catch (e: IOException) {
            log("AIRPLAY: iAP 控制发送失败 ${e.javaClass.simpleName}")
        }
    }

    private fun sendEventIap(bytes: ByteArray): Boolean {
        traceIap("event→", bytes)
        return try {
            checkNotNull(events) { "no event channel" }.write(AirPlayMessage(
                "POST /command RTSP/1.0", mapOf("CSeq" to "0", "Content-Type" to PLIST),
                plist("type" to "iAPSendMessage", "params" to mapOf("data" to bytes)),
            ).encode())
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Answers the receiver's requests on the event channel until it closes. */
    private fun readEvents(channel: AirPlayChannel) {
        try {
            while (true) {
                val message = AirPlayMessage.read(channel.input) ?: break
                if (message.isResponse) continue
                val status = try {
                    onEvent(BinaryPlist.parse(message.body) as? Map<*, *>)
                    200
                } catch (e: IllegalArgumentException) {
                    log("AIRPLAY: 事件无法解析 ${e.message}")
                    400
                }
                channel.write(AirPlayMessage("RTSP/1.0 $status OK", mapOf("CSeq" to message.headers["cseq"].orEmpty()), ByteArray(0)).encode())
            }
            end("control_eof")
        } catch (e: IOException) {
            end("control_read_io")
        }
    }

    private fun onEvent(command: Map<*, *>?) {
        val params = command?.get("params") as? Map<*, *>
        when (val type = command?.get("type") as? String) {
            "modesChanged" -> {
                val first = modesSeen.compareAndSet(false, true)
                if (first) modes.initialize(params) else modes.change(params)
                log("AIRPLAY: 模式${if (first) "初始" else "变更"} ${modes.screenState()}")
            }
            "iAPSendMessage" -> (params?.get("data") as? ByteArray)?.let { traceIap("event←", it); iap?.onCarBytes(it) }
            else -> log("AIRPLAY: 未处理的事件 ${NullToText(type)}")
        }
    }

    private fun feedbackLoop() {
        while (isSessionAlive()) {
            try {
                Thread.sleep(2_000L)
                val reply = request("POST", "/feedback")
                if (reply.body.isNotEmpty()) clock?.observe(dictionary(reply))
            } catch (e: InterruptedException) {
                return
            } catch (e: IOException) {
                return
            } catch (e: IllegalArgumentException) {
                log("AIRPLAY: feedback 应答无效 ${e.message}")
            }
        }
    }

    /** Logs the first iAP chunks: link header fields, then the control message it carries. */
    private fun traceIap(path: String, bytes: ByteArray) {
        if (iapTraced++ >= 40) return
        val link = bytes.size >= 9 && bytes[0] == 0xFF.toByte() && bytes[1] == 0x5A.toByte()
        val payload = if (link) bytes.copyOfRange(minOf(9, bytes.size), bytes.size) else bytes
        val csm = Iap2Csm.Parser().offer(payload).firstOrNull()
        log("AIRPLAY: iAP $path ${bytes.size}B " + (if (link) {
            "len=${ControlIntHex(((bytes[2].toInt() and 0xFF) shl 8) or (bytes[3].toInt() and 0xFF))} flags=${CsmFlagHex(bytes[4])} seq=${CsmByteHex(bytes[5])} ack=${CsmByteHex(bytes[6])} session=${CsmTypeHex(bytes[7])} "
        } else {
            "raw=${bytes.take(12).joinToString("", transform = FrameHexByte)} "
        }) + (csm?.let { frame ->
            "csm=${CsmHeaderHex(frame.messageId)}(${Iap2MessageIds.nameOf(frame.messageId)}) len=${CsmIntHex(frame.body.size)} " +
                Iap2Csm.parseParams(frame.body).take(6).joinToString(" ", transform = CsmParamText) +
                " first=${frame.body.take(4).joinToString("", transform = CsmParamByteHex)}"
        } ?: "payload=${payload.take(16).joinToString("", transform = CsmPayloadHex)} tail=${bytes.takeLast(2).joinToString("", transform = FrameByteHex)}"))
    }

    private fun end(reason: String) {
        synchronized(endLock) { if (endReason == null) endReason = reason else return }
        if (reason != "closed") log("AIRPLAY: 会话结束 $reason")
    }

    private fun dial(address: String, port: Int, timeoutMs: Int): Socket {
        val socket = Socket()
        try {
            network?.bindSocket(socket)
            socket.connect(InetSocketAddress(address, port), timeoutMs)
            socket.tcpNoDelay = true
            return socket
        } catch (e: IOException) {
            runCatching { socket.close() }
            throw e
        }
    }

    private fun url() = "rtsp://$host/$sessionId"

    private fun daemon(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true }.start()

    companion object {
        private const val PLIST = "application/x-apple-binary-plist"

        private fun plist(vararg entries: Pair<String, Any?>) = BinaryPlist.encode(mapOf(*entries))

        private fun dictionary(reply: AirPlayMessage): Map<*, *> =
            if (reply.body.isEmpty()) emptyMap<String, Any>()
            else requireNotNull(BinaryPlist.parse(reply.body) as? Map<*, *>) { "reply is not a dictionary" }

        private fun stream(reply: AirPlayMessage, type: Long): Map<*, *> {
            val streams = (dictionary(reply)["streams"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
            return requireNotNull(streams.firstOrNull { (it["type"] as? Number)?.toLong() == type } ?: streams.singleOrNull()) {
                "SETUP reply lacks stream $type"
            }
        }

        private fun port(stream: Map<*, *>, key: String): Int =
            (stream[key] as? Number)?.toInt()?.takeIf { it in 1..65_535 } ?: throw IllegalArgumentException("SETUP reply lacks $key")

        private fun derive(keys: PairVerifyClient.ControlKeys, salt: String, info: String) =
            AirPlayCrypto.hkdfSha512(keys.sharedSecret, salt.toByteArray(), info.toByteArray())

        /** The phone's long-term pairing identity, created once and kept in shared preferences. */
        @Synchronized
        fun persistedIdentity(context: Context): ControllerIdentity {
            val prefs = context.getSharedPreferences("airplay-controller-v1", Context.MODE_PRIVATE)
            val seed = prefs.getString("seed", null)?.let { Base64.decode(it, Base64.NO_WRAP) }
                ?: ByteArray(32).also(SecureRandom()::nextBytes)
            val pairingId = prefs.getString("pairingId", null) ?: UUID.randomUUID().toString().uppercase(Locale.ROOT)
            prefs.edit().putString("seed", Base64.encodeToString(seed, Base64.NO_WRAP)).putString("pairingId", pairingId).apply()
            return ControllerIdentity(pairingId, seed, Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded)
        }
    }
}

/** One RTSP-style request or reply: start line, headers (names read in lower case) and body. */
internal class AirPlayMessage(val line: String, val headers: Map<String, String>, val body: ByteArray) {
    val isResponse get() = line.startsWith("RTSP/") || line.startsWith("HTTP/")
    val status get() = line.split(' ').getOrNull(1)?.toIntOrNull() ?: 0

    fun encode(): ByteArray = (line + "\r\n" + headers.entries.joinToString("") { "${it.key}: ${it.value}\r\n" } +
        "Content-Length: ${body.size}\r\n\r\n").toByteArray(Charsets.UTF_8) + body

    companion object {
        /** Null at a clean end of stream before a message starts. */
        fun read(input: InputStream): AirPlayMessage? {
            val head = ByteArrayOutputStream()
            var tail = 0
            while (tail != 0x0D0A0D0A) {
                val b = input.read()
                if (b < 0) if (head.size() == 0) return null else throw EOFException("truncated message head")
                head.write(b)
                tail = (tail shl 8) or b
            }
            val lines = head.toString("UTF-8").trimEnd().split("\r\n")
            val headers = lines.drop(1).associate { it.substringBefore(':').trim().lowercase(Locale.ROOT) to it.substringAfter(':').trim() }
            val body = ByteArray(headers["content-length"]?.toIntOrNull() ?: 0)
            DataInputStream(input).readFully(body)
            return AirPlayMessage(lines.first(), headers, body)
        }
    }
}

/**
 * One TCP connection, plain until seal: then each write goes out as blocks of up to 1024 bytes,
 * each a 2-byte little-endian length (also the AAD) and its ChaCha20-Poly1305 sealing under
 * nonce64 of a per-direction counter, and input opens the same framing.
 */
internal class AirPlayChannel(val socket: Socket) : Closeable {
    private val raw = socket.getInputStream().buffered()
    private val out = socket.getOutputStream()
    private var writeKey: ByteArray? = null
    private var written = 0L
    @Volatile var input: InputStream = raw
        private set

    fun seal(writeKey: ByteArray, readKey: ByteArray) {
        this.writeKey = writeKey
        input = Opened(raw, readKey)
    }

    @Synchronized
    fun write(bytes: ByteArray) {
        val key = writeKey
        if (key == null) {
            out.write(bytes)
        } else {
            var offset = 0
            do {
                val n = minOf(1024, bytes.size - offset)
                val length = byteArrayOf(n.toByte(), (n shr 8).toByte())
                out.write(length + AirPlayCrypto.chachaSeal(key, AirPlayCrypto.nonce64(written++), bytes.copyOfRange(offset, offset + n), length))
                offset += n
            } while (offset < bytes.size)
        }
        out.flush()
    }

    override fun close() {
        runCatching { socket.close() }
    }

    private class Opened(raw: InputStream, private val key: ByteArray) : InputStream() {
        private val data = DataInputStream(raw)
        private var count = 0L
        private var block = ByteArray(0)
        private var position = 0

        override fun read(): Int {
            while (position == block.size) {
                val length = ByteArray(2)
                try {
                    data.readFully(length)
                } catch (e: EOFException) {
                    return -1
                }
                val sealed = ByteArray(((length[0].toInt() and 0xFF) or ((length[1].toInt() and 0xFF) shl 8)) + 16)
                data.readFully(sealed)
                block = AirPlayCrypto.chachaOpen(key, AirPlayCrypto.nonce64(count++), sealed, length)
                position = 0
            }
            return block[position++].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            val first = read()
            if (first < 0) return -1
            b[off] = first.toByte()
            val n = minOf(len - 1, block.size - position)
            System.arraycopy(block, position, b, off + 1, n)
            position += n
            return n + 1
        }
    }
}
