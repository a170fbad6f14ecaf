/*
 * Runs one session that forwards phone video, touch and audio to a head unit over the EasyConn
 * wireless link. start() finds the receiver, listens on three ports for the unit to connect back,
 * and sends an invitation on a separate outbound socket. checkReady() marks the session ready only
 * once the invitation is accepted, port 10920 is connected and a play command has arrived. After
 * that, receive() hands out pictures from EasyConnVideo on each pull, maps touch packets to source
 * coordinates, and answers business packets, while requestMusic() and streamMusic() negotiate and
 * pace PCM on the music business socket. All blocking work runs on one cached pool and all
 * watchdogs on one timer; the running flag gates every loop, abort() reports only the first
 * failure, and stop() closes whatever own() registered.
 */
package dev.carmode.carplusprobe

import android.content.Context
import android.media.MediaCodec
import android.os.Process
import android.os.SystemClock
import io.github.lantevik.cardeck.video.CarPlayPicture
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.function.BiConsumer
import org.json.JSONObject

/**
 * failure receives (code, message) at most once, from abort(), because abort flips running before
 * calling it.
 */
class EasyConnOutput(
    private val context: Context,
    internal val owner: LoopbackSession,
    internal val log: LoopbackSession.Events,
    private val failure: BiConsumer<String, String>
) {
    /**
     * Every blocking task goes through work(); stop() calls shutdownNow, which interrupts sleeps
     * and latch waits here.
     */
    private val workers = Executors.newCachedThreadPool()
    /**
     * Holds the one-shot negotiation watchdog, the periodic pull and heartbeat watchdog, and the
     * music confirmation timeouts.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor()
    /**
     * Cleared by abort() or stop(); every loop and scheduled check tests it before acting.
     */
    val running = AtomicBoolean(true)
    /**
     * Sockets and server sockets closed by stop(); both own() and stop() lock this list so nothing
     * is added after it is cleared.
     */
    private val resources = mutableListOf<Closeable>()
    /**
     * In SourceProfile.HONOR mode the source is started and must deliver a picture before the
     * receiver is searched for.
     */
    val sourceFirst = owner.source == SourceProfile.HONOR
    /**
     * Source-first sessions report waiting only after the first keyframe has released
     * firstPicture; other sessions report it until ready.
     */
    val waitingForReceiver get() = !ready && (!sourceFirst || firstPicture.count == 0L)
    /**
     * Set at the start of start()'s worker; sourceRequest() and lowerResolution() throw if called
     * before that.
     */
    private lateinit var resolutionPlan: EasyConnWire.ResolutionPlan
    /**
     * Counted down by frame() on the first keyframe in source-first mode; start() blocks on it.
     */
    private val firstPicture = CountDownLatch(1)
    @Volatile private var endpoint: EasyConnEndpoint? = null
    val receiverAddress get() = endpoint?.peer?.address?.hostAddress.orEmpty()
    @Volatile var state = if (sourceFirst) "正在等待荣耀车联画面" else "正在查找无线亿连车机"
        private set
    private val video = EasyConnVideo(sourceFirst)
    /**
     * 48000 matches the sample rate announced in the music request.
     */
    private val pcm = ProjectionPcm(48000, 80, 300)
    @Volatile var ready = false
        private set
    @Volatile private var accepted = false
    @Volatile private var videoConnected = false
    @Volatile private var playing = false
    @Volatile private var capture: EasyConnWire.Capture? = null
    @Volatile private var sourceAttempt: EasyConnWire.Capture? = null
    @Volatile private var sourceSize: Pair<Int, Int>? = null
    /**
     * Pointer id of the touch currently held: -1 for single-touch packets, null when none. Only
     * touched inside the synchronized touch().
     */
    private var finger: Int? = null
    @Volatile private var mirrorControlCoordinates = false
    /**
     * Sequence echoed in the music request's extra field; a confirmation must carry the same
     * value. All music flags below are guarded by this object's lock.
     */
    private var musicSequence = 0
    private var musicRequested = false
    private var musicPlaying = false
    /**
     * Once set, audio() drops everything for the rest of the session and playback stays on the
     * phone.
     */
    private var musicUnavailable = false
    @Volatile private var music: Socket? = null
    /**
     * Counts non-empty pictures written on port 10920; the watchdogs and frame()'s retry check
     * read it.
     */
    val sent = AtomicLong()
    @Volatile var videoPath = ""
        private set
    /**
     * Zero until sourceStarted(); the first-frame watchdog only arms after it is set.
     */
    @Volatile private var sourceStreamAt = 0L
    fun sourceStarted() { sourceStreamAt = SystemClock.elapsedRealtime() }
    /**
     * Prefers the negotiated capture and falls back to the last source-first attempt.
     */
    fun lowerResolution() = resolutionPlan.lowerAfter(capture ?: sourceAttempt)
    @Volatile private var readyAt = 0L
    @Volatile private var lastPull = 0L
    @Volatile private var lastBusinessReply = 0L
    @Volatile private var firstSentAt = 0L
    @Volatile private var heartbeatWriteAt = 0L
    @Volatile private var lastMusic = 0L
    @Volatile private var displayed: CarPlayPicture? = null
    /**
     * When the encoded size differs from the display size, both are shown.
     */
    val receiverSize get() = capture?.let {
        "${it.displayWidth} × ${it.displayHeight}" + if (it.width != it.displayWidth || it.height != it.displayHeight)
            "（视频 ${it.width} × ${it.height}）" else ""
    } ?: "连接后获取"
    /**
     * In source-first mode each call advances the plan; a null attempt falls back to the owner's
     * requested size at 30 fps. Otherwise the negotiated capture is required, and checkNotNull
     * throws if it is not yet set.
     */
    fun sourceRequest(): IntArray = if (sourceFirst) {
        sourceAttempt = resolutionPlan.nextRequest()
        sourceAttempt?.sourceRequest() ?: intArrayOf(owner.requestWidth, owner.requestHeight, 30)
    } else checkNotNull(capture).sourceRequest()

    private fun progress(message: String) {
        state = message
        log.log("EASYCONN_STATE", message)
    }

    /**
     * compareAndSet makes the first caller win; later aborts, including those raised after stop(),
     * report nothing.
     */
    private fun abort(message: String, code: String = "EASYCONN_FAILED") {
        if (running.compareAndSet(true, false)) failure.accept(code, message)
    }

    /**
     * Runs block on the pool and turns exceptions into a single classified abort; port only
     * matters for the 10920 early-close case.
     */
    fun work(port: Int = 0, block: () -> Unit) = try {
        workers.execute {
            try {
                if (running.get()) block()
            } catch (error: Exception) {
                if (running.get()) {
                    log.log("EASYCONN_ERROR", "${error.javaClass.simpleName} ${error.message.orEmpty()}")
                    // Format was negotiated but no play command came, so a socket drop here means
                    // the unit rejected the video.
                    if (accepted && capture != null && !playing &&
                        (error is EOFException || error is SocketException)) {
                        abort("车机在视频规格协商后、开始播放前关闭了连接", "EASYCONN_VIDEO_UNAVAILABLE")
                    } else {
                        // Example: two frames sent, then EOF on 10920 900 ms after the first one
                        // went out, counts as the unit refusing the stream rather than a plain
                        // disconnect.
                        if (port == EasyConnWire.VIDEO && error is EOFException &&
                            sent.get() in 1L..3L &&
                            SystemClock.elapsedRealtime() - firstSentAt in 0L..1_500L) {
                            abort("车机收到起始帧后立即关闭了视频通道", "EASYCONN_VIDEO_UNAVAILABLE")
                            return@execute
                        }
                        abort(
                            when (error) {
                                is EOFException -> "亿连车机已断开连接"
                                is SocketTimeoutException -> "亿连车机响应超时，请检查车机无线连接页"
                                is SocketException -> "无法连接亿连车机。" +
                                    RefineContent.easyConnNetworkHint(owner.source)
                                else -> error.localizedMessage ?: "亿连连接中断"
                            }
                        )
                    }
                }
            }
        }
    } catch (rejected: RejectedExecutionException) {
        // The pool is already shut down; the abort only runs if stop() has not yet cleared
        // running.
        if (running.get()) abort("亿连会话已停止") else Unit
    }

    /**
     * If the session has already ended, the resource is closed at once and IOException stops the
     * caller from using it.
     */
    fun <T : Closeable> own(resource: T): T {
        synchronized(resources) {
            if (!running.get()) {
                resource.close()
                throw IOException("连接已结束")
            }
            resources += resource
        }
        return resource
    }

    /**
     * Source-first sessions already have a picture, so they keep retrying every 3 s; other
     * sessions fail on the first unavailable result.
     */
    private fun findReceiver(manual: String): EasyConnEndpoint {
        while (running.get()) {
            try {
                return EasyConnDiscovery.find(context, owner.source, manual) {
                    log.log("EASYCONN_DISCOVERY", it)
                }
            } catch (unavailable: EasyConnDiscovery.ReceiverUnavailable) {
                if (!sourceFirst) throw unavailable
                Thread.sleep(3_000)
            }
        }
        // Reached only when running was cleared while retrying.
        throw InterruptedException()
    }

    fun start(manual: String, plan: EasyConnWire.ResolutionPlan) {
        work {
            resolutionPlan = plan
            if (sourceFirst) {
                owner.start()
                // Blocks until the first keyframe; stop() interrupts this wait through
                // shutdownNow.
                firstPicture.await()
                progress("已收到荣耀车联画面。请在车机打开亿连无线连接页。" +
                    "同一 Wi-Fi 下会自动连接，也可现在开启手机热点，让车机接入。")
            }
            val receiver = findReceiver(manual)
            endpoint = receiver
            val peer = receiver.peer
            // 10922: business channels, 10921: video control, 10920: video frames
            listOf(EasyConnWire.BUSINESS, EasyConnWire.CONTROL, EasyConnWire.VIDEO).forEach { port ->
                own(ServerSocket()).also { server ->
                    server.reuseAddress = true
                    // Binding to the receiver's local address keeps the listener on the interface
                    // that reaches the unit; the backlog is 4.
                    server.bind(InetSocketAddress(receiver.local, port), 4)
                    work {
                        // The business port expects two connections, one for each role sent in the
                        // hello; the video ports expect one each.
                        repeat(if (port == EasyConnWire.BUSINESS) 2 else 1) {
                            while (running.get()) {
                                val socket = server.accept()
                                // Connections from any other address are closed and the wait
                                // continues.
                                if (socket.inetAddress == peer.address) {
                                    own(socket).apply { tcpNoDelay = true }
                                    log.log("EASYCONN_CHANNEL", "车机已回连 port=$port")
                                    // Each accepted channel gets its own reader, tagged with its
                                    // port so failures are classified per channel.
                                    work(port) { receive(socket, port) }
                                    break
                                }
                                socket.close()
                            }
                        }
                        // The listener is closed once the expected connections have arrived.
                        server.close()
                    }
                }
            }
            progress("正在邀请无线亿连车机 ${peer.address.hostAddress}")
            // One-shot check after 24 s: a session that negotiated a format but never got a play
            // command is reported as video unavailable; any other session that is still not ready
            // is reported as a timeout.
            timer.schedule({
                if (accepted && videoConnected && capture != null && !playing) {
                    abort("车机收到视频规格后未开始播放", "EASYCONN_VIDEO_UNAVAILABLE")
                } else if (!ready) {
                    abort("亿连车机回连或视频协商超时，请检查车机无线连接页面")
                }
            }, 24, TimeUnit.SECONDS)
            // The invitation socket uses the discovered network and local address, with a 5 s
            // connect and a 12 s read timeout, and is closed once the reply has been read.
            own(Socket()).use { socket ->
                receiver.network?.bindSocket(socket)
                socket.bind(InetSocketAddress(receiver.local, 0))
                socket.connect(peer, 5_000)
                socket.soTimeout = 12_000
                send(socket, true, 1879048208, payload = identity(false))
                val response = EasyConnWire.read(DataInputStream(socket.getInputStream()), true)
                // Only the expected reply command whose JSON status is boolean true counts as
                // acceptance.
                if (!(response.command == 1879048209 &&
                        JSONObject(String(response.body)).opt("status") == true)) {
                    throw IOException("车机未接受亿连邀请，请在车机上打开无线连接页")
                }
            }
            // Locked because receive threads may be calling checkReady() at the same moment.
            synchronized(this) {
                accepted = true
                progress("车机已接受邀请，正在协商视频")
                checkReady()
            }
            // Every 4 s. Example: ready, last pull 19 s ago, pulls stopped less than 8 s after the
            // first frame went out, and a heartbeat reply within the last 10 s means the unit is
            // alive but stopped pulling video.
            timer.scheduleWithFixedDelay({
                val now = SystemClock.elapsedRealtime()
                if (ready && now - lastPull > 18_000) {
                    if (firstSentAt != 0L && lastPull - firstSentAt < 8_000 &&
                        now - lastBusinessReply < 10_000) {
                        abort("车机保持在线，但在播放开始后停止拉帧", "EASYCONN_VIDEO_UNAVAILABLE")
                    } else {
                        abort("亿连车机已停止拉取画面")
                    }
                } else if (ready && sourceStreamAt != 0L && now - maxOf(
                        readyAt, sourceStreamAt) > 22_000 && sent.get() == 0L && now - lastPull < 4_000) {
                    abort("原厂视频已启动，但车机持续拉取不到首帧",
                        "EASYCONN_VIDEO_UNAVAILABLE")
                }
                // heartbeatWriteAt is non-zero only while a heartbeat write is in progress, so
                // more than 12 s means the business write is stuck.
                if (heartbeatWriteAt != 0L && now - heartbeatWriteAt > 12_000) {
                    abort("亿连业务通道发送超时")
                }
            }, 4, 4, TimeUnit.SECONDS)
        }
    }

    /**
     * The short form goes in the invitation; the full form answers the identity request on the
     * business channel.
     */
    private fun identity(full: Boolean) = JSONObject().put("phoneType", "Android")
        .put("packageName", context.packageName).apply {
            if (full) put("phoneName", "CarMode").put("supportFunction", 0).put("token", 0)
        }.toString().toByteArray()

    /**
     * Writes are synchronized on the socket so heartbeats, replies and music packets sharing one
     * socket never interleave their bytes.
     */
    private fun send(
        socket: Socket,
        business: Boolean,
        command: Int,
        extra: Int = 0,
        payload: ByteArray = EasyConnWire.EMPTY
    ) {
        synchronized(socket) { EasyConnWire.write(socket.getOutputStream(), business, command, extra, payload) }
    }

    /**
     * Called from start() after acceptance, when port 10920 connects, and on the play command; it
     * proceeds only on the first call that finds all conditions true.
     */
    @Synchronized
    private fun checkReady() {
        val format = capture ?: return
        if (ready || !accepted || !videoConnected || !playing || !running.get()) return
        readyAt = SystemClock.elapsedRealtime()
        lastPull = readyAt
        ready = true
        // The endpoint is remembered only after a fully working session.
        endpoint?.let { EasyConnDiscovery.remember(context, it) }
        progress(if (sourceFirst) "亿连车机已就绪，正在转发荣耀车联画面"
            else "亿连视频已就绪，等待${owner.source.label}画面")
        // video.run blocks on its own worker; the fps supplier uses the owner's negotiated rate,
        // or 30 when that is not positive.
        work {
            owner.requestEasyConnFrameRate(format.fps)
            try {
                video.run(
                    format,
                    { owner.negotiatedFps.takeIf { it > 0 } ?: 30 }
                ) {
                    videoPath = if (it.endsWith("H264_passthrough")) "原厂 H.264 直通" else "原厂尺寸与车机不同，已适配画幅"
                    log.log("EASYCONN_VIDEO_PATH", it)
                }
            } catch (interrupted: InterruptedException) {
                throw interrupted
            } catch (error: Exception) {
                // CodecException exposes diagnosticInfo; other errors fall back to their message,
                // then to the class name.
                val codecDetail = if (error is MediaCodec.CodecException) error.diagnosticInfo
                    else error.message
                log.log("EASYCONN_CODEC_ERROR",
                    "${format.width}x${format.height} ${error.javaClass.simpleName} ${codecDetail.orEmpty()}")
                abort(
                    "手机无法输出当前亿连视频规格：${codecDetail?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName}",
                    "EASYCONN_VIDEO_UNAVAILABLE"
                )
            }
        }
        // Non-source-first sessions start the source only now, except for SAMSUNG or while the
        // owner is closing.
        if (!sourceFirst && owner.source != SourceProfile.SAMSUNG && !owner.isClosing) {
            owner.start()
        }
    }

    /**
     * One loop per accepted channel. Port 10922 uses business framing, 10921 carries video control
     * and touch, and 10920 carries frame pulls.
     */
    fun receive(socket: Socket, port: Int) {
        val stream = socket.getInputStream().buffered()
        val input = DataInputStream(stream)
        val business = port == EasyConnWire.BUSINESS
        // Connecting on 10920 is itself one of checkReady()'s conditions.
        if (port == EasyConnWire.VIDEO) {
            videoConnected = true
            checkReady()
        }
        // Stays 0 until the first hello on this business socket, then is fixed to that hello's
        // command.
        var role = 0
        var windowPulls = 0
        var windowFrames = 0
        var windowQueueNanos = 0L
        var maxWriteNanos = 0L
        var windowStarted = SystemClock.elapsedRealtime()
        val seenCommands = mutableSetOf<Int>()
        while (running.get()) {
            val packet = EasyConnWire.read(input, business)
            // Logs each distinct command once, for at most 24 distinct commands per channel.
            if (seenCommands.size < 24 && seenCommands.add(packet.command)) {
                log.log("EASYCONN_RX", "port=$port cmd=${Integer.toHexString(packet.command)} bytes=${packet.body.size}")
            }
            if (!business) {
                if (port == EasyConnWire.CONTROL) {
                    when {
                        // An empty 64 is answered with 65.
                        packet.command == 64 && packet.body.isEmpty() -> receiveReply(
                            socket, business, packet, 65
                        )
                        // Answered with 49 and an 8-byte body of two ints, but only before a
                        // format has been chosen.
                        packet.command == 48 && capture == null -> {
                            val payload = EasyConnWire.buffer(8)
                                .putInt(5002)
                                .putInt(1)
                                .array()
                            receiveReply(socket, business, packet, 49, payload)
                        }
                        // The unit's offered format goes through the plan together with the source
                        // size (0 × 0 when unknown); the chosen format is stored and echoed in
                        // reply 17.
                        packet.command == 16 && !playing -> {
                            val received = EasyConnWire.Capture(packet.body)
                            val source = sourceSize
                            val chosen = resolutionPlan.choose(
                                receiverAddress,
                                received,
                                source?.first ?: 0,
                                source?.second ?: 0
                            )
                            capture = chosen
                            receiveReply(socket, business, packet, 17, chosen.reply())
                            log.log(
                                "EASYCONN_FORMAT",
                                "车机 ${chosen.displayWidth}×${chosen.displayHeight} 编码 ${chosen.width}×${chosen.height} fps=${chosen.fps}"
                            )
                        }
                        // A play command is accepted only after a format exists; it sets the last
                        // ready condition.
                        packet.command == 112 && capture != null -> {
                            receiveReply(socket, business, packet, 113)
                            playing = true
                            checkReady()
                        }
                        // Any other control command throws, and work() then aborts the session.
                        packet.command == 32 -> touch(packet.body, true)
                        else -> throw IOException("未支持的亿连视频控制请求 0x${Integer.toHexString(packet.command)}")
                    }
                } else {
                    // The pull channel accepts only empty 114 requests.
                    if (packet.command != 114 || packet.body.isNotEmpty()) {
                        throw IOException("未支持的亿连视频拉帧请求")
                    }
                    lastPull = SystemClock.elapsedRealtime()
                    // Before ready every pull is answered with an empty frame.
                    val picture = if (ready) video.pull() else null
                    val output = socket.getOutputStream()
                    windowPulls++
                    if (picture != null) {
                        val data = picture.bytes
                        val writeStarted = System.nanoTime()
                        windowQueueNanos += writeStarted - picture.queuedAtNanos
                        // Each frame is a 4-byte length followed by the data; for example, a
                        // 1000-byte picture goes out as 1004 bytes starting with 1000.
                        output.write(
                            EasyConnWire.buffer(data.size + 4).putInt(data.size).put(data).array()
                        )
                        maxWriteNanos = maxOf(maxWriteNanos, System.nanoTime() - writeStarted)
                        windowFrames++
                        displayed = picture.geometry
                        val total = sent.incrementAndGet()
                        if (total == 1L) firstSentAt = SystemClock.elapsedRealtime()
                        // Logs the first frame and every 300th.
                        if (total == 1L || total % 300L == 0L) {
                            log.log("EASYCONN_VIDEO_SENT", "已向车机发送 $total 帧")
                        }
                    } else {
                        output.write(EMPTY_VIDEO)
                    }
                    // Every 5 s of pulls, logs the rate. Example: 150 frames with 3 s of total
                    // queue time give meanQueueMs 20.
                    if (lastPull - windowStarted >= 5_000) {
                        log.log(
                            "EASYCONN_VIDEO_RATE",
                            "windowMs=${lastPull - windowStarted} pulls=$windowPulls sent=$windowFrames total=${sent.get()} meanQueueMs=${
                                if (windowFrames == 0) 0 else windowQueueNanos / windowFrames / 1_000_000
                            } maxWriteMs=${maxWriteNanos / 1_000_000}"
                        )
                        windowStarted = lastPull
                        windowPulls = 0
                        windowFrames = 0
                        windowQueueNanos = 0
                        maxWriteNanos = 0
                    }
                }
                // Video channels never reach the business dispatch below.
                continue
            }
            when (packet.command) {
                65536, 131072 -> {
                    // A second hello with a different role is a protocol conflict; repeating the
                    // same hello is only answered.
                    if (role != 0 && packet.command != role) throw IOException("亿连业务通道角色冲突")
                    val firstHello = role == 0
                    role = packet.command
                    receiveReply(socket, business, packet, packet.command + 1)
                    // The first music-role hello makes this socket the music socket and starts a
                    // heartbeat every 4 s, timed through heartbeatWriteAt.
                    if (role == 131072 && firstHello) {
                        synchronized(this) {
                            music = socket
                            requestMusic()
                        }
                        work {
                            while (running.get()) {
                                Thread.sleep(4_000)
                                heartbeatWriteAt = SystemClock.elapsedRealtime()
                                send(socket, true, 1879048192)
                                heartbeatWriteAt = 0L
                            }
                        }
                    }
                }
                // Identity requests are answered only on the control role. In source-first mode
                // the peer's identity decides whether multi-touch coordinates use the mirror view.
                65552 -> if (role == 65536) {
                    if (sourceFirst) {
                        val identity = runCatching { JSONObject(String(packet.body)) }.getOrNull()
                        mirrorControlCoordinates = identity != null &&
                            EasyConnWire.usesMirrorViewCoordinates(
                                identity.optString("package_name"),
                                identity.optString("sdkVersion"),
                                identity.optString("channel"),
                                identity.optInt("version_code", -1)
                            )
                        if (mirrorControlCoordinates) {
                            log.log("EASYCONN_TOUCH_FORMAT", "Android 亿连镜像视图坐标")
                        }
                    }
                    receiveReply(socket, business, packet, 65553, identity(true))
                }
                // These requests are acknowledged with command + 1 and an empty body.
                65568, 65600, 66416, 66464, 67072 -> if (role == 65536) {
                    receiveReply(socket, business, packet, packet.command + 1)
                }
                66608 -> if (role == 65536) {
                    val reply = "{\"status\":false,\"latitude\":0,\"longitude\":0}".toByteArray()
                    receiveReply(socket, business, packet, 66609, reply)
                }
                // These requests all share one fixed reply command.
                66640, 67216, 67408,
                67456 -> if (role == 65536) {
                    receiveReply(socket, business, packet, -2147483632)
                }
                // A music confirmation counts only on the current music socket, with the current
                // sequence, while a request is outstanding and playback has not started.
                131217 -> synchronized(this) {
                    if (running.get() && socket == music &&
                        packet.extra == musicSequence && musicRequested && !musicPlaying) {
                        musicPlaying = true
                        owner.audio.carPlayMuted(true)
                        log.log("EASYCONN_AUDIO", "车机已确认 PCM 48 kHz 双声道")
                        work { streamMusic(socket) }
                    }
                }
                // Single-touch packets are honored on either business role once a hello has set
                // it.
                262160 -> if (role != 0) touch(packet.body, false)
                1879048192 -> receiveReply(
                    socket, business, packet, 1879048193
                )
                // Heartbeat acknowledgements feed the pull watchdog's liveness test.
                1879048193 -> if (role == 131072) {
                    lastBusinessReply = SystemClock.elapsedRealtime()
                }
            }
        }
    }

    /**
     * Every reply echoes the request's extra field.
     */
    private fun receiveReply(
        socket: Socket,
        business: Boolean,
        packet: EasyConnWire,
        command: Int,
        payload: ByteArray = EasyConnWire.EMPTY
    ) = send(socket, business, command, packet.extra, payload)

    /**
     * Before ready, frames are taken only in source-first mode, where they release firstPicture
     * and prime the video.
     */
    fun frame(au: ByteArray, sps: ByteArray, pps: ByteArray, w: Int, h: Int, key: Boolean) {
        if (running.get() && (ready || sourceFirst)) {
            // On a keyframe before any frame has gone out, the plan may ask to renegotiate at the
            // source's real size; the session then aborts with the retry code instead of feeding
            // video.
            if (key && !sourceFirst && sent.get() == 0L &&
                resolutionPlan.tryNativeAfter(capture, w, h)) {
                log.log("EASYCONN_NATIVE_RETRY", "原厂实际输出 ${w}×${h}，重新按原厂尺寸协商直通")
                abort("正在按原厂实际尺寸重新连接", "EASYCONN_NATIVE_RETRY")
                return
            }
            video.offer(au, sps, pps, w, h, key)
            if (sourceFirst && key) {
                // The source size is later passed to resolutionPlan.choose.
                sourceSize = w to h
                firstPicture.countDown()
            }
        }
    }

    @Synchronized
    private fun touch(data: ByteArray, multiTouch: Boolean) {
        val displayedPicture = displayed ?: return
        val format = capture ?: return
        // Multi-touch packets must be 18 bytes and single-touch packets 10; a single-touch packet
        // also needs a zero int at offset 6.
        if (!running.get() || data.size != if (multiTouch) 18 else 10) return
        val buffer = EasyConnWire.wrap(data)
        if (!multiTouch && buffer.getInt(6) != 0) return
        val pointer = if (multiTouch) buffer.getShort(6).toInt() and 0xffff else -1
        // A single-touch byte 0 maps to action 2 for 0, 1 for 1 or 3, and 3 for 2; any other value
        // is ignored.
        val action = if (multiTouch) buffer.getShort(0).toInt() else when (data[0].toInt()) {
            0 -> 2
            1, 3 -> 1
            2 -> 3
            else -> return
        }
        // While a pointer is held, packets for other pointers are ignored.
        if (finger != null && finger != pointer) return
        when (action) {
            1 -> {
                if (finger != null) owner.releaseCarPlayTouch()
                finger = null
            }
            // Action 2 is accepted only with no pointer held, and action 3 only while one is held.
            2, 3 -> if ((action == 2) == (finger == null)) {
                // Panel coordinates are normalized by the display size; for example, x 640 on a
                // 1280-wide display gives 0.5 before sourcePoint maps it into the source picture.
                val x = format.panelX(buffer.getShort(2).toInt(), multiTouch && mirrorControlCoordinates) /
                    format.displayWidth.toDouble()
                val y = format.panelY(buffer.getShort(4).toInt(), multiTouch && mirrorControlCoordinates) /
                    format.displayHeight.toDouble()
                // Points that map to no source position (a null result) are dropped.
                val target = displayedPicture.sourcePoint(x, y) ?: return
                if (owner.carPlayTouch(action == 2, target.first, target.second,
                        displayedPicture.sourceWidth, displayedPicture.sourceHeight)) {
                    // The pointer is held only if the owner accepted the touch.
                    finger = pointer
                }
            }
        }
    }

    @Synchronized
    fun audio(navigation: Boolean, event: AudioProtocol.Event) {
        // Before ready, only non-PCM events in source-first mode get through.
        if (!running.get() || musicUnavailable || !ready &&
            !(sourceFirst && event.kind != AudioProtocol.Kind.PCM)) return
        pcm.accept(navigation, event)
        // lastMusic drives streamMusic()'s 850 ms idle cutoff.
        if (event.kind == AudioProtocol.Kind.PCM) lastMusic = SystemClock.elapsedRealtime()
        requestMusic()
    }

    @Synchronized
    private fun requestMusic() {
        val socket = music ?: return
        // A request needs a music socket, no request already outstanding, music still available
        // and pending PCM.
        if (!running.get() || musicRequested || musicUnavailable || !pcm.pending(owner.audio.ttsMuted())) return
        musicRequested = true
        val sequence = ++musicSequence
        work {
            send(
                socket,
                true,
                131216,
                sequence,
                """{"type":4,"sampleRate":48000,"channel":2,"format":3}""".toByteArray()
            )
            // If no confirmation for this sequence arrives within 3 s, music is marked unavailable
            // for the rest of the session and the queue is cleared.
            timer.schedule({
                synchronized(this) {
                    if (running.get() && sequence == musicSequence && !musicPlaying) {
                        musicUnavailable = true
                        musicRequested = false
                        pcm.clear()
                        log.log("EASYCONN_AUDIO", "车机未确认音乐通道，继续通过手机输出")
                    }
                }
            }, 3, TimeUnit.SECONDS)
        }
    }

    /**
     * Sends one PCM block about every 20 ms until audio goes idle, then ends the stream.
     */
    private fun streamMusic(socket: Socket) {
        runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO) }
        val packetNanos = 20_000_000L
        var deadline = System.nanoTime()
        var reportStarted = deadline
        var lastSend = deadline
        var maxGapNanos = 0L
        var packets = 0
        var lastUnderrunFrames = pcm.mediaUnderrunFrames
        while (running.get()) {
            // After 850 ms without PCM and nothing pending, a new sequence is taken for the end
            // packet, which also makes any older confirmation stale.
            val endSequence = synchronized(this) {
                if (SystemClock.elapsedRealtime() - lastMusic > 850L &&
                    !pcm.pending(owner.audio.ttsMuted())) {
                    ++musicSequence
                } else {
                    null
                }
            }
            if (endSequence != null) {
                send(
                    socket,
                    true,
                    131280,
                    endSequence,
                    """{"type":4}""".toByteArray()
                )
                // Resetting the flags and unmuting allows a fresh request if audio arrived
                // meanwhile.
                synchronized(this) {
                    musicPlaying = false
                    musicRequested = false
                    owner.audio.carPlayMuted(false)
                    requestMusic()
                }
                return
            }
            val payload = pcm.block(owner.audio.ttsMuted())
            send(
                socket,
                true,
                1610612784,
                payload = payload
            )
            val now = System.nanoTime()
            maxGapNanos = maxOf(maxGapNanos, now - lastSend)
            lastSend = now
            packets++
            if (now - reportStarted >= 5_000_000_000L) {
                val underruns = pcm.mediaUnderrunFrames
                log.log(
                    "EASYCONN_AUDIO_RATE",
                    "packets=$packets maxGapMs=${maxGapNanos / 1_000_000} underrunFrames=${
                        underruns - lastUnderrunFrames
                    } queuedMs=${pcm.mediaQueuedMs()}"
                )
                packets = 0
                maxGapNanos = 0
                lastUnderrunFrames = underruns
                reportStarted = now
            }
            // The deadline advances 20 ms per packet but is never less than 1 ms ahead, so
            // lateness is not made up in a burst. Example: deadline 100 ms, now 125 ms gives
            // max(120, 126) = 126 and a 1 ms sleep.
            deadline = maxOf(deadline + packetNanos, now + 1_000_000)
            TimeUnit.NANOSECONDS.sleep(deadline - now)
        }
    }

    /**
     * running is cleared first so own() rejects new resources and loops exit; closing the sockets
     * unblocks reads, and shutdownNow interrupts sleeps and waits.
     */
    fun stop() {
        running.set(false)
        synchronized(resources) {
            resources.forEach { runCatching { it.close() } }
            resources.clear()
        }
        video.stop()
        workers.shutdownNow()
        timer.shutdownNow()
        pcm.clear()
        synchronized(this) { owner.audio.carPlayMuted(false) }
    }

    /**
     * Four zero bytes form a zero length prefix, which answers a pull with no frame.
     */
    private companion object { val EMPTY_VIDEO = ByteArray(4) }
}
