/*
 * Works out where and how the phone reaches a car receiver for wireless CarPlay.
 * awaitCarPlayEndpoint polls a discovery callback, and mergeRoundEndpoint folds successive
 * discovery rounds into one endpoint. selectCarPlayEndpoint and profileEndpoint then choose a port
 * and candidate hosts from session data, an announced service, an invitation host and a gateway.
 * invitationNetwork picks a known hotspot to reuse, bluetoothHandoverHint builds the user-facing
 * status text, and hotspotWaitRemaining says how long to keep waiting for the hotspot.
 *
 * The class CarPlayOutput below is the output the app drives from Java: attach binds a session
 * (the owner) with its logger, Progress and per-owner video state, start runs one Attempt on its
 * own thread, offer feeds the owner's frames and detach cancels it. An Attempt goes through the
 * stages of one connection (Bluetooth, hotspot credentials and join, discovery and candidate
 * selection, AirPlay pairing, screen, audio and video); its Rounds are the Bluetooth iAP2 sessions
 * that hand over credentials and endpoints; Inbound hands the rounds of cars that dial the phone to the current attempt. Touch,
 * UiTrace and Liveness are the attempt's touch mapping, screen summary and end reason. The small
 * Attempt*, AirPlay*, Candidate* and *Handler files beside this one are its callbacks, reaching
 * back into the Attempt, its Round and its companion functions.
 */
package io.github.lantevik.cardeck

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.content.Context
import android.net.Network
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import dev.carmode.carplusprobe.CarPlayAudioSource
import dev.carmode.carplusprobe.SourceProfile
import io.github.lantevik.cardeck.airplay.AirPlayClient
import io.github.lantevik.cardeck.audio.CarPlayAudioFormat
import io.github.lantevik.cardeck.audio.CarPlayAudioOutput
import io.github.lantevik.cardeck.audio.CarPlayAudioState
import io.github.lantevik.cardeck.audio.CarPlayStreamActivation
import io.github.lantevik.cardeck.bt.BtSessionGate
import io.github.lantevik.cardeck.bt.Iap2BluetoothClient
import io.github.lantevik.cardeck.bt.SelectedCarBond
import io.github.lantevik.cardeck.bt.TargetDevicePrefs
import io.github.lantevik.cardeck.bt.observeCarBluetooth
import io.github.lantevik.cardeck.bt.runSenderSession
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.iap2.ReceiverProfile
import io.github.lantevik.cardeck.iap2.credentiallessEndpoint
import io.github.lantevik.cardeck.input.CarPlayTouchTarget
import io.github.lantevik.cardeck.input.TouchReport
import io.github.lantevik.cardeck.net.CarPlayCtrlAdvertiser
import io.github.lantevik.cardeck.net.CarPlayCtrlInvite
import io.github.lantevik.cardeck.net.CarPlayHotspotJoin
import io.github.lantevik.cardeck.net.CarPlayNetwork
import io.github.lantevik.cardeck.net.CarPlayServiceBrowser
import io.github.lantevik.cardeck.net.EndpointHosts
import io.github.lantevik.cardeck.net.HotspotRetryBudget
import io.github.lantevik.cardeck.net.hotspotInstruction
import io.github.lantevik.cardeck.transport.Iap2LinkChannel
import io.github.lantevik.cardeck.transport.StreamDuplexStream
import io.github.lantevik.cardeck.video.CarPlayDisplayCache
import io.github.lantevik.cardeck.video.CarPlayDisplayNegotiation
import io.github.lantevik.cardeck.video.CarPlayPicture
import io.github.lantevik.cardeck.video.CarPlaySourceRequest
import io.github.lantevik.cardeck.video.CarPlayTranscoder
import io.github.lantevik.cardeck.video.CarPlayVideo
import io.github.lantevik.cardeck.video.CarPlayWaitingPicture
import io.github.lantevik.cardeck.video.CarWithVideoSize
import io.github.lantevik.cardeck.video.NativeFirstFrameRetry
import io.github.lantevik.cardeck.video.NativeFrame
import io.github.lantevik.cardeck.video.NativeFrameFeed
import io.github.lantevik.cardeck.video.NoticeTargets
import java.io.IOException
import java.net.InetAddress
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

/**
 * Polls discovered with a flag that turns true after 5 s. It returns the first endpoint that has
 * addresses, or the latest one once timeoutMs has passed. Pauses are at most 100 ms and never run
 * past the deadline, so with 40 ms left it pauses 40 ms and the next round returns whatever it
 * gets.
 */
internal fun awaitCarPlayEndpoint(
    now: () -> Long,
    pause: (Long) -> Unit,
    timeoutMs: Long = 15_000L,
    discovered: (Boolean) -> Iap2SenderSession.CarPlayEndpoint
): Iap2SenderSession.CarPlayEndpoint {
    val started = now()
    while (true) {
        val endpoint = discovered(now() - started >= 5_000L)
        // Time is read again after the discovery call, so a slow call counts against the timeout.
        val remaining = timeoutMs - (now() - started)
        if (endpoint.ipAddresses.isNotEmpty() || remaining <= 0L) return endpoint
        pause(minOf(100L, remaining))
    }
}

/**
 * Next replaces previous outright when the SSIDs differ or when the device identifier or public
 * key conflict. Otherwise the fields missing from next are filled in from previous.
 */
internal fun mergeRoundEndpoint(
    previous: Iap2SenderSession.CarPlayEndpoint?,
    next: Iap2SenderSession.CarPlayEndpoint
): Iap2SenderSession.CarPlayEndpoint {
    if (previous == null) return next
    val sameSsid = previous.ssid.isEmpty() || next.ssid.isEmpty() || previous.ssid == next.ssid
    val identityMatches = !valuesConflict(previous.deviceIdentifier, next.deviceIdentifier) &&
        !valuesConflict(previous.publicKey, next.publicKey)
    if (!sameSsid || !identityMatches) return next
    // The hosts count as the same when previous had none, or when every new host was already
    // known, ignoring scope and case. An empty next list also counts as the same.
    val sameHosts = previous.ipAddresses.isEmpty() || next.ipAddresses.all { host ->
        previous.ipAddresses.any {
            EndpointHosts.stripScope(host).equals(EndpointHosts.stripScope(it), ignoreCase = true)
        }
    }
    // The old port and the fromStartSession flag carry over only when the hosts are unchanged, so
    // a port learned for one host is not applied to another.
    return next.copy(
        ssid = next.ssid.ifEmpty { previous.ssid },
        airPlayPort = if (next.airPlayPort > 0 || !sameHosts) next.airPlayPort else previous.airPlayPort,
        ipAddresses = next.ipAddresses.ifEmpty { previous.ipAddresses },
        deviceIdentifier = next.deviceIdentifier ?: previous.deviceIdentifier,
        publicKey = next.publicKey ?: previous.publicKey,
        sourceVersion = next.sourceVersion ?: previous.sourceVersion,
        fromStartSession = next.fromStartSession || (sameHosts && previous.fromStartSession)
    )
}

private fun valuesConflict(first: String?, second: String?): Boolean {
    // Null or blank means the value is unknown, which never counts as a conflict.
    if (first.isNullOrBlank() || second.isNullOrBlank()) return false
    return !first.equals(second, ignoreCase = true)
}

/**
 * When the session port and the service port differ, only the announced host is returned, with the
 * service port. This happens if the service port is preferred or if there is nothing else to dial.
 * Otherwise the announced host is listed only when the ports do not differ. The port falls back
 * from session to service to 7000, and the gateway is used only when no host is left.
 */
internal fun selectCarPlayEndpoint(
    base: Iap2SenderSession.CarPlayEndpoint,
    baseHosts: List<String>,
    announced: String?,
    advertisedPort: Int?,
    invite: String?,
    gateway: String?,
    preferServicePort: Boolean
): Iap2SenderSession.CarPlayEndpoint {
    val sessionPort = base.airPlayPort.takeIf { it in 1..65_535 }
    val servicePort = advertisedPort.takeIf { announced != null && it in 1..65_535 }
    val splitPorts = sessionPort != null && servicePort != null && sessionPort != servicePort
    if (splitPorts && (preferServicePort || (baseHosts.isEmpty() && invite == null))) {
        return base.copy(airPlayPort = checkNotNull(servicePort), ipAddresses = listOfNotNull(announced))
    }

    val hosts = baseHosts + listOfNotNull(announced.takeUnless { splitPorts }, invite)
    return base.copy(
        airPlayPort = sessionPort ?: servicePort ?: 7000,
        ipAddresses = EndpointHosts.candidates(hosts.ifEmpty { listOfNotNull(gateway) })
    )
}

internal fun profileEndpoint(
    profile: HeadUnitProfile,
    base: Iap2SenderSession.CarPlayEndpoint,
    hosts: List<String>,
    service: String?,
    servicePort: Int?,
    invite: String?,
    gateway: String?,
    preferService: Boolean,
    fallbackIndex: Int,
    retainedReceiverProof: Boolean = false,
    discoveryHandoverModel: String? = null
): Iap2SenderSession.CarPlayEndpoint {
    // For AUTO the generic selection is used. Every other profile follows the ordered checks
    // below, and the first check that matches wins.
    if (profile == HeadUnitProfile.AUTO) {
        return selectCarPlayEndpoint(base, hosts, service, servicePort, invite, gateway, preferService)
    }

    val sessionPort = base.airPlayPort.takeIf { it in 1..65_535 }
    val advPort = servicePort?.takeIf { service != null && it in 1..65_535 }
    val retainIdentity = (base.fromStartSession || retainedReceiverProof) &&
        profile.activation == HeadUnitProfile.Activation.SESSION_OR_INVITE
    val iap2Allowed = profile.allowsEndpoint(base.fromStartSession || retainIdentity, invite != null)
    // fallbackIndex cycles through the profile's ports: index 3 with two ports picks ports[1].
    val port = profile.ports[fallbackIndex % profile.ports.size]

    fun endpoint(
        inputAddresses: List<String>,
        inputPort: Int?
    ): Iap2SenderSession.CarPlayEndpoint {
        return base.copy(airPlayPort = inputPort ?: port, ipAddresses = EndpointHosts.candidates(inputAddresses))
    }

    // A profile that disallows the endpoint gets no addresses, except for the listed BMW_MGU
    // handover models when a service with a valid port was announced.
    if (!iap2Allowed) {
        if (
            profile == HeadUnitProfile.BMW_MGU &&
            service != null &&
            advPort != null &&
            (discoveryHandoverModel == "MGU-72-P" || discoveryHandoverModel == "MGU-58-N")
        ) {
            return endpoint(listOf(service), advPort)
        }
        return endpoint(emptyList(), null)
    }

    if (retainIdentity && hosts.isNotEmpty() && sessionPort != null && !preferService) {
        return endpoint(hosts, sessionPort)
    }

    if (invite != null && profile.activation != HeadUnitProfile.Activation.DISCOVERY) {
        // The advertised port is used only if the service host is the invite host. The session
        // port is used if there are no session hosts or one of them is the invite host. Otherwise
        // the profile's fallback port applies.
        val invitePort = advPort?.takeIf { service.sameEndpointHost(invite) }
            ?: sessionPort?.takeIf { hosts.isEmpty() || hosts.any { it.sameEndpointHost(invite) } }
        return endpoint(listOf(invite), invitePort)
    }

    if (service != null && advPort != null) return endpoint(listOf(service), advPort)
    if (hosts.isNotEmpty()) return endpoint(hosts, sessionPort)
    if (service == null && invite == null) {
        // The gateway is used as-is, without candidate expansion.
        return base.copy(
            airPlayPort = sessionPort ?: profile.ports.first(),
            ipAddresses = listOfNotNull(gateway)
        )
    }
    // Hosts is always empty at this point because of the earlier return, so the session port is
    // used when valid.
    return endpoint(listOfNotNull(service, invite), if (hosts.isEmpty()) sessionPort else null)
}

private fun String?.sameEndpointHost(other: String?): Boolean {
    // Null on either side never matches.
    return this != null && other != null &&
        EndpointHosts.stripScope(this).equals(EndpointHosts.stripScope(other), ignoreCase = true)
}

internal fun invitationNetwork(
    profile: HeadUnitProfile,
    networks: List<Pair<Network, CarPlayNetwork.AccessPoint>>,
    saved: CarPlayNetwork.AccessPoint?,
    target: String,
    targetBluetoothConnected: Boolean
): Pair<Network, CarPlayNetwork.AccessPoint>? {
    // An exact match is the saved access point, or, for VW, a BSSID equal to target. Several exact
    // matches give null rather than a guess.
    if (!profile.reuseKnownHotspot) return null
    val exactMatches = networks.filter { (_, advertised) ->
        advertised == saved || (
            profile == HeadUnitProfile.VW &&
                advertised.bssid.equals(target, ignoreCase = true)
            )
    }
    if (exactMatches.isNotEmpty()) return exactMatches.singleOrNull()

    // Without an exact match, only a VW with a connected Bluetooth control link
    // may fall back to the single available network.
    return if (profile == HeadUnitProfile.VW && targetBluetoothConnected) {
        networks.singleOrNull()
    } else {
        null
    }
}

internal fun bluetoothHandoverHint(
    bond: SelectedCarBond.State,
    profile: HeadUnitProfile,
    active: Boolean,
    seen: Boolean
): String {
    // Bond problems take priority over the control link's state. The profile hint appears only
    // when the link is neither active nor seen, with default text if the hint is empty.
    if (bond == SelectedCarBond.State.ADAPTER_OFF) {
        return "请打开手机蓝牙，CarMode 会继续检查所选车机"
    }
    if (bond == SelectedCarBond.State.UNPAIRED) {
        return "系统未找到所选车机的配对记录，请在手机蓝牙设置中与该车机配对"
    }
    if (bond == SelectedCarBond.State.PAIRING) {
        return "正在等待系统完成与车机的配对"
    }
    if (active) return "已建立车机蓝牙控制连接，正在等待车机发送热点信息"
    if (seen) return "车机蓝牙控制连接已断开，正在等待重新连接"
    return profile.hint.ifEmpty { "请在车机的手机互联界面选择这台手机，并启动无线 CarPlay" }
}

internal fun hotspotWaitRemaining(
    start: Long,
    now: Long,
    progressAt: Long?
): Long {
    // A 180 s wait is extended to 20 s after the last progress, clamped to between 180 s and 200
    // s. For example, progress at 170 000 gives a deadline of 190 000, progress at 195 000 gives
    // 200 000, and progress at 10 000 gives 180 000.
    val initialDeadline = start + 180_000L
    val deadline = progressAt?.let {
        (it + 20_000L).coerceIn(initialDeadline, initialDeadline + 20_000L)
    } ?: initialDeadline
    return (deadline - now).coerceAtLeast(0L)
}

/** 无线 CarPlay 输出：经蓝牙 iAP2、车机热点与 AirPlay 把原厂车联的画面送到车机。 */
class CarPlayOutput(
    context: Context,
    private val log: Logger,
    private val onHotspotChanged: Runnable,
    internal val notices: ResolutionNotices,
) {
    fun interface Logger {
        fun log(code: String, detail: String)
    }

    interface ResolutionNotices {
        /** Null once the receiver resolution notice is acknowledged, else the settings path to show. */
        fun pathIfNeeded(): String?
        fun acknowledge()
    }

    /** Reports of one attempt; owner is the attempt id, which rises with every start. */
    interface Progress {
        fun update(owner: Long, action: String, target: String, result: String?)
        fun screen(owner: Long, result: String)
        fun bluetooth(owner: Long, result: String)
        fun event(owner: Long, code: String)
    }

    /** The output's status; its lowercase name is the phase token of the Progress lines. */
    enum class Phase(val label: String) {
        IDLE("CarPlay 未连接"),
        WAITING("正在准备连接车机"),
        BLUETOOTH("正在等待车机蓝牙控制连接"),
        HOTSPOT("正在连接车机热点"),
        DISCOVERING("正在查找车机的 CarPlay 服务"),
        CONNECTING("正在连接车机 CarPlay"),
        STREAMING("正在向车机投送画面"),
        WIFI_LOST("车机热点已断开"),
        FAILED("CarPlay 连接失败");

        internal val token: String get() = name.lowercase()
    }

    /** Ends an attempt in the given phase. */
    internal class Failed(val phase: Phase) : Exception()

    private companion object {
        /** The iAP2 service record a phone publishes (the car's own ends in …caff). */
        val DEVICE_IAP2_UUID: UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacafe")
        const val INBOUND_SESSION_TIMEOUT_MS = 90_000L
    }

    internal val context: Context = context.applicationContext ?: context
    internal val prefs = this.context.getSharedPreferences("carplay-output-v1", Context.MODE_PRIVATE)
    internal val displayCache = CarPlayDisplayCache(this.context)
    internal val inbound = Inbound()
    /** Logging off the audio and video threads, and the delayed recovery starts. */
    internal val handler = Handler(HandlerThread("carplay-log").apply { start() }.looper)
    /** The control requests of Iap2SenderSession's log lines that start a hotspot handover. */
    internal val CONTROL_STEP = Regex("""iap2 tx=0x(?:5702|4300)""")

    @Volatile var phase = Phase.IDLE
        private set
    @Volatile var hotspotHint = ""
        private set
    /** current and audioState are written under this object's monitor. */
    @Volatile internal var current: Attempt? = null
    internal var audioState = CarPlayAudioState.WAITING
    @Volatile private var owner: Owner? = null
    private var attemptSeq = 0L
    /** A verified hotspot the last attempt left for the next one. */
    internal var retained: RetainedHotspot? = null
    /** Paces the recovery attempts after a lost hotspot or control link; video writes refill it. */
    internal val retryBudget = HotspotRetryBudget()
    /** What the next recover start knows from the attempt that asked for it. */
    @Volatile private var pendingRecovery: Recovery? = null

    fun setDiscoveryEnabled(enabled: Boolean) {
        inbound.enable(enabled)
        log.log("CARPLAY_DISCOVERY", "enabled=$enabled")
    }

    fun attach(
        owner: CarPlayTouchTarget,
        source: SourceProfile,
        audio: CarPlayAudioSource?,
        log: Logger,
        progress: Progress,
        carWithKey: String?,
        onCarWithRetry: Runnable?,
        onRecordAccepted: Runnable?,
    ) {
        // The size the encoder confirmed last time for this carWith key, stored as WxH.
        val cached = carWithKey?.let { prefs.getString(carWithPref(it), null) }
            ?.split('x')?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size == 2 }?.let { it[0] to it[1] }
        val next = Owner(owner, source, audio, log, progress, carWithKey, onCarWithRetry, onRecordAccepted, CarWithVideoSize(cached))
        val previous = synchronized(this) { this.owner.also { this.owner = next } }
        previous?.attempt?.cancel()
        log.log("CARPLAY_ATTACH", "source=$source carWith=${cached?.let { "${it.first}x${it.second}" } ?: "none"}")
    }

    /** Cancels the owner's attempt and forgets the owner; another owner or a second call changes nothing. */
    fun detach(owner: CarPlayTouchTarget) {
        val detached = synchronized(this) {
            this.owner?.takeIf { it.session === owner }?.also { this.owner = null }
        } ?: return
        detached.attempt?.cancel()
        detached.frames.stop()
        detached.log.log("CARPLAY_DETACH", "attempt=${detached.attempt?.attemptId ?: "none"}")
    }

    /**
     * Starts one attempt for the attached owner; recover makes it a recovery of the hotspot the
     * last attempt retained. False when the owner is not attached.
     */
    fun start(owner: CarPlayTouchTarget, target: TargetDevicePrefs.Target, recover: Boolean): Boolean {
        val profile = TargetDevicePrefs.profile(context, target)
        val (attempt, previous) = synchronized(this) {
            val bound = this.owner?.takeIf { it.session === owner } ?: return false
            val kept = retained?.takeIf { TargetDevicePrefs.matches(target, it.address) }
            retained = null
            val recovery = kept?.takeIf { recover }?.let { Recovery(it.endpoint?.deviceIdentifier, it.credentials) }
                ?: pendingRecovery?.takeIf { recover }
            pendingRecovery = null
            val old = current
            Attempt(this, ++attemptSeq, bound, target, profile, recovery, kept).also {
                current = it
                bound.attempt = it
                phase = Phase.WAITING
            } to old
        }
        previous?.cancel()
        attempt.summary.update(attempt.attemptId, Phase.WAITING.token, "begin", null)
        attempt.logger.log("CARPLAY_START", "attempt=${attempt.attemptId} profile=$profile recover=$recover")
        attempt.owner.firstFrameRetry?.let {
            if (it.take(SystemClock.elapsedRealtime(), target.address, attempt.frames.hasCachedKeyFrame())) {
                attempt.logger.log(it.logStage, "attempt=${attempt.attemptId} restarts from the cached key frame")
            }
        }
        onHotspotChanged.run()
        Thread(attempt::run, "carplay-attempt-${attempt.attemptId}").apply { isDaemon = true }.start()
        return true
    }

    /** 车机已就绪: the owner's attempt is alive and the receiver accepted its screen RECORD. */
    fun hasActiveScreen(owner: CarPlayTouchTarget): Boolean =
        attemptOf(owner)?.let { !it.cancelled && it.recordAccepted } == true

    /** On the video reader thread: queues the access unit for the receiver without waiting. */
    fun offer(owner: CarPlayTouchTarget, au: ByteArray, sps: ByteArray, pps: ByteArray, width: Int, height: Int, key: Boolean) {
        val bound = ownerOf(owner) ?: return
        bound.frames.offer(NativeFrame(au, sps, pps, width, height, key))
        if (!bound.carWith.confirm(width, height)) return
        bound.carWithKey?.let { prefs.edit().putString(carWithPref(it), "${width}x$height").apply() }
        if (bound.carWith.needsRetry()) bound.onCarWithRetry?.run()
    }

    /** Asks the receiver to show the phone's screen; the request id tracks it in the screen summary. */
    fun requestReceiverHome(owner: CarPlayTouchTarget) {
        val attempt = attemptOf(owner)?.takeIf { !it.cancelled } ?: return
        val request = attempt.uiTrace.begin()
        attempt.requestUi?.invoke(request)
            ?: attempt.logger.log("CARPLAY_UI_REQUEST", "request=$request session=not_ready")
    }

    /** The size and rate to ask of the source: the receiver's display, or 1280x720 at 30 fps. */
    fun sourceRequest(owner: CarPlayTouchTarget): CarPlaySourceRequest {
        val bound = ownerOf(owner)
        val attempt = bound?.attempt ?: return CarPlaySourceRequest.select(null, false)
        // Waits up to 1.2 s for the receiver's /info when no display is cached.
        return CarPlaySourceRequest.select(
            attempt.negotiation.forSource().first?.geometry,
            carWithLegacy = bound.carWithKey != null,
            carWithSize = bound.carWith.size,
        ).also { bound.carWith.requested = it.width to it.height }
    }

    /** The size and rate the source accepted; a size unlike the receiver's asks for the notice card. */
    fun sourceFormat(owner: CarPlayTouchTarget, width: Int, height: Int, fps: Int) {
        val bound = ownerOf(owner) ?: return
        bound.sourceFps = fps
        bound.carWith.accepted = width to height
        val attempt = bound.attempt ?: return
        val resolution = attempt.negotiation.resolution(width, height)
        attempt.notice = notices.pathIfNeeded()?.takeIf { resolution.notice.isNotEmpty() }?.let { resolution.notice to it }
        bound.log.log("CARPLAY_SOURCE_FORMAT", "size=${width}x$height fps=$fps receiver=${resolution.receiver}")
    }

    private fun ownerOf(owner: CarPlayTouchTarget) = this.owner?.takeIf { it.session === owner }
    private fun attemptOf(owner: CarPlayTouchTarget) = ownerOf(owner)?.attempt
    private fun carWithPref(key: String) = "carwith.$key"

    /** Shows a stage of the current attempt; a stale attempt changes nothing. */
    internal fun enter(attempt: Attempt, phase: Phase) {
        if (current !== attempt) return
        this.phase = phase
        onHotspotChanged.run()
    }

    internal fun hint(attempt: Attempt, text: String) {
        if (current !== attempt || hotspotHint == text) return
        hotspotHint = text
        onHotspotChanged.run()
    }

    /** Starts a recovery of the ended attempt after delay, unless another attempt runs by then. */
    internal fun recover(attempt: Attempt, recovery: Recovery, delay: Long) {
        pendingRecovery = recovery
        attempt.logger.log("CARPLAY_RECOVERY", "attempt=${attempt.attemptId} endedBy=${attempt.liveness.endedBy} delayMs=$delay")
        handler.postDelayed({
            if (current == null && attempt.target != null) start(attempt.owner.session, attempt.target, true)
        }, delay)
    }

    /** The attempt is over; a failed one ends in FAILED and leaves its hint (such as why the hotspot failed) shown. */
    internal fun ended(attempt: Attempt, failed: Boolean) {
        synchronized(this) {
            if (current !== attempt) return
            current = null
            audioState = CarPlayAudioState.WAITING
            phase = if (failed) Phase.FAILED else Phase.IDLE
            if (!failed) hotspotHint = ""
        }
        onHotspotChanged.run()
    }

    /** What the output keeps per attached session: callbacks, frames and the carWith size. */
    internal class Owner(
        val session: CarPlayTouchTarget,
        val source: SourceProfile,
        val audio: CarPlayAudioSource?,
        val log: Logger,
        val progress: Progress,
        val carWithKey: String?,
        val onCarWithRetry: Runnable?,
        val onRecordAccepted: Runnable?,
        val carWith: CarWithVideoSize,
    ) {
        /** One feed per owner, so a new attempt restarts from the cached group of pictures. */
        val frames = NativeFrameFeed()
        val firstFrameRetry = NativeFirstFrameRetry.forSource(source)
        @Volatile var sourceFps = 30
        @Volatile var attempt: Attempt? = null
    }

    /**
     * One connection attempt. run() is its body on its own thread: the Bluetooth gate, events and
     * client (whose sessions run as rounds through runBluetooth), the wait for hotspot
     * credentials, the join, the candidate search, AirPlay connect with the dial hooks and /info,
     * then stream(): screen RECORD, control link, audio and the video loop. close() tears every
     * part down and may schedule a paced recovery; cancel() keeps a verified hotspot.
     */
    internal class Attempt(
        val output: CarPlayOutput,
        val attemptId: Long,
        val owner: Owner,
        val target: TargetDevicePrefs.Target?,
        val profile: HeadUnitProfile,
        val recovery: Recovery?,
        private val retained: RetainedHotspot?,
    ) {
        @Volatile var cancelled = false
        @Volatile var lostNetwork = false
        @Volatile var hotspotSeen = false
        @Volatile var vwAudioSetupAt = 0L
        @Volatile var recordAccepted = false
            private set
        @Volatile var nativeFrameTaken = false
        /** Set by the AirPlay stage: sends a UI request through CarPlayModes. */
        @Volatile var requestUi: ((Long) -> Unit)? = null
        /** The resolution notice text and settings path the video stage shows. */
        @Volatile var notice: Pair<String, String>? = null
        @Volatile var round: Round? = null
            private set
        @Volatile var phase = Phase.WAITING
            private set
        @Volatile var lastSuccess = "begin"
            private set
        val hotspots = CarPlayHotspotJoin<Round>(recovering = recovery != null)
        val summary: Progress get() = owner.progress
        val logger: Logger get() = owner.log
        val handler: Handler get() = output.handler
        val frames: NativeFrameFeed get() = owner.frames
        val touch = Touch(this)
        val uiTrace = UiTrace(this)
        val liveness = Liveness()
        val gate = BtSessionGate()
        private val advertiserHolder = lazy { CarPlayCtrlAdvertiser(output.context, TraceLine(this)) }
        val advertiser: CarPlayCtrlAdvertiser by advertiserHolder
        val negotiation = CarPlayDisplayNegotiation(target?.let { output.displayCache.read(it.address) })
        /** The audio order kept for this car, for the stream activation. */
        val rememberedAudioOrder: String? = target?.let { output.prefs.getString(audioOrderPref(it), null) }
        private val diagnostics = CarPlayProtocolDiagnostics(target?.name.orEmpty(), CurrentSsid(this))
        private val rounds = AtomicLong()
        private val ended = AtomicBoolean()
        private val started = SystemClock.elapsedRealtime()
        @Volatile private var discovery: CarPlayServiceBrowser? = null
        /** The candidate search's state, shared with the AirPlay dial hooks. */
        private val nextAdvertise = Ref.LongRef()
        private val fallbackIndex = Ref.IntRef()
        private val matchingInvite = Ref.ObjectRef<CarPlayCtrlInvite?>()
        private val previousSources = Ref.ObjectRef<String?>()
        @Volatile private var bluetooth: Iap2BluetoothClient? = null
        @Volatile private var airPlay: AirPlayClient? = null
        @Volatile private var audio: CarPlayAudioOutput? = null
        @Volatile private var thread: Thread? = null
        @Volatile private var blockingGreeting: Int? = null
        /** The Bluetooth links of running rounds, closed with the attempt. */
        private val links = ConcurrentHashMap.newKeySet<Iap2LinkChannel>()

        fun run() {
            thread = Thread.currentThread()
            var end = Phase.IDLE
            var fault: String? = null
            val events = target?.let { observeCarBluetooth(output.context, it, gate, TraceLine(this)) }
            try {
                enter(Phase.BLUETOOTH)
                refreshBondHint()
                // Outbound profiles dial the car; the others wait for it to dial the inbound listener.
                // Either way their rounds offer the credentials awaited next.
                bluetooth = Iap2BluetoothClient(
                    output.context, TraceLine(this), OutboundBluetooth(this), gate, NotCancelled(this), TargetLookup(this),
                    RefreshBondHint(this), profile, OutboundHasControl(output, this),
                ).also { logger.log("CARPLAY_BLUETOOTH_CLIENT", "started=${it.start()} inbound=${output.inbound.controlPublished}") }
                awaitCredentials()
                val (offer, network) = joinHotspot()
                val endpoint = discover(offer, network)
                logger.log("CARPLAY_ENDPOINT", "selected port=${endpoint.airPlayPort} hosts=${endpoint.ipAddresses.size}")
                stream(network, connect(offer, network, endpoint))
            } catch (failed: Failed) {
                end = failed.phase
                fault = failed.phase.name
                liveness.end("stage_failed")
            } catch (e: IOException) {
                trace("${phase.token}: ${e.javaClass.simpleName} ${e.message}")
                end = phase
                fault = phase.name
                liveness.end(airPlay?.endReason ?: "stage_failed")
            } catch (_: InterruptedException) {
            } finally {
                events?.let { runCatching { output.context.unregisterReceiver(it) } }
                close()
                finish(end, fault)
            }
        }

        /** Stops the attempt from another thread; its Progress ends at once with output_end_idle. */
        fun cancel() {
            cancelled = true
            // A stopped session keeps its verified hotspot for the next start to the same car.
            hotspots.close(keep = retain(), reason = "cancelled")
            airPlay?.close()
            finish(Phase.IDLE, null)
            thread?.interrupt()
        }

        private fun live() {
            if (cancelled) throw InterruptedException()
            if (lostNetwork) throw Failed(Phase.WIFI_LOST)
        }

        private fun enter(next: Phase) {
            live()
            phase = next
            summary.update(attemptId, next.token, lastSuccess, null)
            output.enter(this, next)
        }

        /** Records a milestone such as record_accepted as the attempt's last success. */
        fun reached(state: String) {
            lastSuccess = state
            summary.update(attemptId, phase.token, state, null)
        }

        /** The receiver accepted screen RECORD: the screen counts as active and a waiting source may start. */
        fun screenAccepted() {
            recordAccepted = true
            reached("record_accepted")
            owner.onRecordAccepted?.run()
        }

        private fun awaitCredentials() {
            while (true) {
                live()
                refreshBondHint()
                val wait = hotspotWaitRemaining(started, SystemClock.elapsedRealtime(), round?.handoverProgressAt)
                if (wait == 0L) throw Failed(Phase.BLUETOOTH)
                if (hotspots.awaitCredentials(minOf(wait, 1_000L), TimeUnit.MILLISECONDS)) return
            }
        }

        private fun joinHotspot(): Pair<CarPlayHotspotJoin.Offer<Round>, Network> {
            enter(Phase.HOTSPOT)
            val joined = hotspots.join(onSubmitted = { output.hint(this, hotspotInstruction(it.ssid)) }) {
                // A hotspot the phone already knows for this car is reused instead of a new request.
                val joining = hotspots.current?.round
                if (target != null && joining != null && joining.knownAccessPoint == null) {
                    joining.knownAccessPoint = invitationNetwork(
                        profile, joining.network.currentAccessPoints(), retained?.link?.accessPoint,
                        target.address, gate.sessionActive,
                    )
                }
            }
            live()
            if (joined == null) {
                hotspots.current?.network?.lastFailure?.hint?.takeIf { it.isNotEmpty() }?.let { output.hint(this, it) }
                throw Failed(Phase.HOTSPOT)
            }
            reached("hotspot_joined")
            return joined
        }

        private fun discover(offer: CarPlayHotspotJoin.Offer<Round>, network: Network): Iap2SenderSession.CarPlayEndpoint {
            enter(Phase.DISCOVERING)
            val round = offer.round
            val browser = CarPlayServiceBrowser(output.context, DiscoveryTracer(this), network = network, diagnostics = diagnostics)
            discovery = browser
            browser.start()
            val base = checkNotNull(credentiallessEndpoint(offer.wifi.ssid))
            val candidates = InitialCandidates(
                retained.takeIf { round.retainedLink != null }, this, offer.wifi, network, offer, nextAdvertise, round,
                browser, fallbackIndex, round.retainedLink != null, matchingInvite, recovery != null, previousSources,
            )
            return awaitCarPlayEndpoint(ElapsedRealtimeClock, ThreadSleeper) { candidates(it) ?: base }
                .also { reached("endpoint_selected") }
        }

        /** Dials and pairs the receiver through the dial hooks and reads its /info; the client and the paired host. */
        private fun connect(
            offer: CarPlayHotspotJoin.Offer<Round>,
            network: Network,
            endpoint: Iap2SenderSession.CarPlayEndpoint,
        ): Pair<AirPlayClient, String> {
            enter(Phase.CONNECTING)
            val round = offer.round
            val browser = checkNotNull(discovery)
            val wifi = offer.wifi
            val retainedRequest = round.retainedLink != null
            val requireIdentity = recovery != null
            val client = AirPlayClient(output.context, network, AttemptTrace(this)).also { airPlay = it }
            val host = try {
                client.connect(
                    endpoint,
                    refresh = AirPlayEndpointRefresher(
                        Ref.IntRef(), offer, network, nextAdvertise, this, wifi, round, browser, fallbackIndex,
                        retainedRequest, matchingInvite, requireIdentity, previousSources,
                    ),
                    matchInvite = AirPlayInviteMatcher(
                        round, this, offer, network, nextAdvertise, wifi, browser, fallbackIndex, retainedRequest,
                        matchingInvite, requireIdentity, previousSources,
                    ),
                    discardInvite = AirPlayInviteDiscarder(advertiser),
                    advanceFallback = AirPlayFallbackAdvancer(fallbackIndex, this),
                    portWake = AirPlayPortWake(this, round, offer, network, wifi),
                    retryAdvertise = AirPlayRetryAdvertiser(this, offer, wifi, round, network),
                    retainedAvailable = retained?.takeIf { retainedRequest }
                        ?.let { AirPlayRetainedAvailability(it, this, wifi, network) } ?: { true },
                    requireReceiverProof = retainedRequest,
                ).also {
                    // A paired receiver makes the hotspot one the next attempt may keep.
                    offer.network.rememberLink(network, wifi.ssid, client.receiverKeyVerified)
                    reached("paired")
                    client.info(negotiation, AttemptBeginInfoRequest(negotiation))
                }
            } catch (e: IOException) {
                live()
                trace("AIRPLAY: 连接失败 ${e.message}")
                throw Failed(Phase.CONNECTING)
            }
            val display = client.display
            if (display != null && target != null) output.displayCache.remember(target.address, display)
            return client to host
        }

        /**
         * The session, screen RECORD, the control link and audio, then the video loop until the
         * session or its hotspot ends.
         */
        private fun stream(network: Network, connected: Pair<AirPlayClient, String>) {
            val (client, host) = connected
            client.startSession()
            client.iap?.apply {
                onHidDescriptor = AttemptAddDevices(this@Attempt)
                val report = AttemptReport(this@Attempt)
                onHidReport = { id, bytes -> id != null && bytes != null && report(id, bytes) }
                onControlSessionComplete = AttemptAnnounce(client)
            }
            client.modes.observeScreen(AttemptScreenChanged(this))
            val remember = AttemptRememberOrder(this)
            val activation = CarPlayStreamActivation(
                rememberedAudioOrder, CarPlayAudioFormat.candidates(client.info), AttemptRecordStatus(client),
                { order, status -> remember(order, status ?: 0) }, client.info?.get("model") as? String, media = profile.media,
            )
            if (!activation.beforeScreenRequest()) throw Failed(Phase.CONNECTING)
            val video = client.setupScreen(keepAliveWithStats = false, onProperties = StreamTouchHandler(this, client))
            val early = AttemptEarlyAudio(this, client, client.sessionKey)
            if (!activation.activateScreen(owner.audio?.mediaSampleRate() ?: 0, early)) throw Failed(Phase.CONNECTING)
            screenAccepted()
            logger.log("CARPLAY_SCREEN_CLAIM", "startup=${client.modes.claimStartupScreen() ?: "none"}")
            requestUi = { request ->
                client.modes.requestUi(request, AttemptLiveCheck(this, client, request), AttemptTrying(this, request), AttemptOwned(this, request)) {
                    tries, claim, retry -> logger.log("CARPLAY_UI_REQUEST", "request=$request try=$tries claim=$claim retry=$retry")
                }
            }
            val audio = owner.audio?.let {
                CarPlayAudioOutput(
                    it, client, network, InetAddress.getByName(host), AttemptTimingLog(AtomicBoolean(), AtomicBoolean(), this),
                    AttemptMilestone(this), AttemptAudioStateChange(output, this),
                )
            }
            this.audio = audio
            val key = client.sessionKey
            enter(Phase.STREAMING)
            video(client, video) { native ->
                if (activation.startAudioOnPicture(native) && audio != null && key != null) AttemptAudioStart(audio, key, activation, this)()
            }
        }

        /**
         * A waiting picture until the owner's frames come, then its frames: passed through when
         * they fit the receiver's display, else through a transcoder that also draws the notice.
         */
        private fun video(client: AirPlayClient, video: CarPlayVideo, startAudio: (Boolean) -> Unit) {
            val display = negotiation.selection().first?.geometry
            frames.start()
            if (!frames.hasQueuedFrame()) {
                CarPlayWaitingPicture.encode(display, HasPendingWork(this))?.let { if (video.send(it, true)) startAudio(false) }
            }
            var source: NativeFrame? = null
            var transcoder: CarPlayTranscoder? = null
            var shown: NoticeTargets? = null
            fun send(frame: NativeFrame, config: Boolean) {
                if (!video.send(frame, config)) return
                output.retryBudget.wroteVideo(SystemClock.elapsedRealtime())
                if (!nativeFrameTaken) summary.event(attemptId, "first_native_frame")
                nativeFrameTaken = true
                startAudio(true)
            }
            try {
                while (true) {
                    live()
                    if (!client.isSessionAlive()) {
                        liveness.end(client.endReason ?: "stage_failed")
                        throw Failed(Phase.STREAMING)
                    }
                    val delivery = frames.take(if (transcoder == null) 250L else 3L)
                    if (delivery != null) {
                        val frame = delivery.frame
                        var config = delivery.sendConfig
                        if (delivery.needsVideoSetup(source, transcoder != null)) {
                            transcoder?.close()
                            transcoder = null
                            source = frame
                            config = true
                            if (display != null && (frame.width != display.width || frame.height != display.height)) {
                                transcoder = CarPlayTranscoder(
                                    frame, CarPlayPicture.fitted(frame.width, frame.height, display),
                                    owner.sourceFps.coerceIn(1, 60), display.fps,
                                )
                            }
                            touch.picture = transcoder?.picture ?: CarPlayPicture.raw(frame.width, frame.height)
                            shown = notice?.let { transcoder?.showNotice(it.first, it.second) }
                            touch.notice = shown
                            logger.log(
                                "CARPLAY_VIDEO",
                                "source=${frame.width}x${frame.height} mode=${transcoder?.let { "transcode decoder=${it.decoderName}" } ?: "passthrough"}",
                            )
                        }
                        val active = transcoder
                        if (active == null) send(frame, config) else while (!active.offer(frame)) {
                            active.pump().forEach { send(it, false) }
                            Thread.sleep(2)
                        }
                    }
                    transcoder?.let { active ->
                        // A confirmed notice leaves the picture.
                        if (shown != null && touch.notice == null) {
                            shown = null
                            notice = null
                            active.hideNotice()
                        }
                        active.pump().forEach { send(it, false) }
                    }
                    video.tick()
                }
            } finally {
                transcoder?.close()
            }
        }

        private fun close() {
            // Recovery needs the adapter's evidence that the hotspot went, read while the offer is current.
            val lost = hotspots.current.takeIf { !cancelled && target != null && sameSelectedCar() }?.takeIf {
                hotspots.recoveryOffer(liveness.endedBy, true, System.nanoTime() + 1_000_000_000L) === it
            }
            cancelled = true
            requestUi = null
            bluetooth?.stop()
            audio?.close()
            airPlay?.close()
            if (owner.attempt === this) frames.stop()
            hotspots.close()
            links.forEach { it.close() }
            discovery?.stop()
            if (advertiserHolder.isInitialized()) advertiser.stop()
            negotiation.end()
            gate.sessionActive = false
            val retry = owner.firstFrameRetry
            if (retry != null && target != null && retry.arm(
                    target.address, SystemClock.elapsedRealtime(), lastSuccess, nativeFrameTaken, liveness.endedBy, false,
                )
            ) logger.log(retry.logStage, "attempt=$attemptId armed for the next start")
            val delay = lost?.let { output.retryBudget.nextDelay() } ?: return
            output.recover(this, Recovery(lost.round.endpoint?.deviceIdentifier ?: recovery?.confirmedReceiverId, lost.wifi), delay)
        }

        /** Keeps a verified hotspot for the next attempt to this car; the network to leave open, if any. */
        private fun retain(): CarPlayNetwork? {
            val offer = hotspots.current ?: return null
            val link = offer.network.verifiedLink()?.takeIf { !lostNetwork } ?: return null
            output.retained = RetainedHotspot(offer.network, link, offer.wifi, target?.address ?: return null, offer.round.endpoint)
            return offer.network
        }

        private fun finish(end: Phase, fault: String?) {
            if (!ended.compareAndSet(false, true)) return
            summary.event(attemptId, "output_end_${end.token}")
            summary.update(attemptId, end.token, lastSuccess, fault)
            logger.log("CARPLAY_END", "attempt=$attemptId phase=${end.token} lastSuccess=$lastSuccess endedBy=${liveness.endedBy ?: "none"}")
            output.ended(this, fault != null)
        }

        /** A round per Bluetooth session; the first may adopt the hotspot the last attempt retained. */
        fun newRound(): Round {
            val adopted = retained?.takeIf { rounds.get() == 0L && it.network.adopt(it.link, TraceLine(this)) { networkLost(it.network) } }
            lateinit var network: CarPlayNetwork
            network = adopted?.network ?: CarPlayNetwork(output.context, TraceLine(this)) { networkLost(network) }
            return Round(rounds.incrementAndGet(), network, SystemClock.elapsedRealtime()).also {
                it.retainedLink = adopted?.link
                round = it
            }
        }

        private fun networkLost(network: CarPlayNetwork) {
            if (hotspots.current?.network !== network) return
            lostNetwork = true
            liveness.end("wifi_lost")
            logger.log("CARPLAY_WIFI_LOST", "attempt=$attemptId round=${round?.number ?: 0}")
            output.enter(this, Phase.WIFI_LOST)
        }

        /**
         * One Bluetooth iAP2 session (role outbound or inbound) as a new round, until its link
         * closes. A greeting that held up this round's hotspot request is left out of the next.
         */
        fun runBluetooth(channel: Iap2LinkChannel, timeout: Long, role: String) {
            if (cancelled) return channel.close()
            links += channel
            val round = newRound()
            val inbound = role == "inbound"
            if (inbound) gate.inboundConnected() else gate.sessionActive = true
            refreshBondHint()
            logger.log("CARPLAY_BLUETOOTH", "round=${round.number} role=$role")
            val firstRequest = Ref.ObjectRef<Pair<String, Long>?>()
            val firstCredentials = Ref.ObjectRef<Long?>()
            try {
                channel.runSenderSession(
                    output.context, timeout, BluetoothLineHandler(output, round, firstRequest, this),
                    EndpointHandler(round, this, channel), WifiCredentialsHandler(firstCredentials, round, this),
                    knownCarSsid = { (retained?.credentials ?: recovery?.credentials)?.ssid },
                    onGeneration = GenerationSetter(round), onSession = SenderSetter(round),
                    profile = profile, previousBlockingGreeting = blockingGreeting,
                )
            } finally {
                links -= channel
                blockingGreeting = channel.hotspotBlockedByGreeting
                round.linkAlive = false
                if (inbound) gate.inboundEnded() else gate.sessionActive = false
                refreshBondHint()
                summary.bluetooth(attemptId, bluetoothEvidence())
                logger.log(
                    "CARPLAY_BLUETOOTH_ROUND",
                    "round=${round.number} firstRequest=${firstRequest.element?.let { "${it.first}@${it.second}ms" } ?: "none"} " +
                        "firstCredentialsMs=${firstCredentials.element ?: "none"} lastStep=${round.progress.first}",
                )
            }
        }

        /** An endpoint a round's session reported joins what the round knew; a late one closes its link. */
        fun bluetoothEndpoint(round: Round, channel: Iap2LinkChannel, endpoint: Iap2SenderSession.CarPlayEndpoint) {
            if (cancelled) return channel.close()
            round.update(endpoint)
            logger.log(
                "CARPLAY_BLUETOOTH_ENDPOINT",
                "round=${round.number} port=${endpoint.airPlayPort} hosts=${endpoint.ipAddresses.size} startSession=${endpoint.fromStartSession}",
            )
        }

        /** The screen stream's touch devices (uuid to descriptor; none removes it) while the session lives. */
        fun streamEnableTouch(airPlay: AirPlayClient, props: Map<String, ByteArray?>) {
            if (airPlay.isSessionAlive()) touch.addDevices(props.mapValues { it.value ?: ByteArray(0) }, "stream")
        }

        fun trace(message: String) = logger.log("CARPLAY_TRACE", diagnostics.detail(message, hotspotSeen))

        fun sameSelectedCar(): Boolean =
            target != null && TargetDevicePrefs.get(output.context)?.let { TargetDevicePrefs.matches(it, target.address) } == true

        fun targetPaired(): Boolean =
            gate.bond.state != SelectedCarBond.State.UNPAIRED && gate.bond.state != SelectedCarBond.State.ADAPTER_OFF

        fun bluetoothEvidence(): String {
            val r = round
            return "round=${r?.number ?: 0} link=${r?.linkAlive == true} progress=${r?.progress?.first ?: "none"} " +
                "credentials=${r?.credentials == true} negotiation=${r?.outcome ?: "none"} " +
                "controlLinkSeen=${gate.controlLinkSeen} acl=${gate.aclConnected ?: "unknown"} " +
                "bond=${gate.bond.state.name.lowercase()} dial=${gate.lastDial}"
        }

        fun refreshBondHint() =
            output.hint(this, bluetoothHandoverHint(gate.bond.state, profile, gate.sessionActive, gate.controlLinkSeen))

        /** Keeps the audio order for this car (none clears it) as the next activation's remembered key. */
        fun rememberAudioOrder(order: String?, status: Int) {
            target?.let {
                val edit = output.prefs.edit()
                if (order == null) edit.remove(audioOrderPref(it)) else edit.putString(audioOrderPref(it), order)
                edit.apply()
            }
            logger.log("CARPLAY_AUDIO_ORDER", "order=${order ?: "none"} status=$status")
        }

        fun retainedNetworkAvailable(
            retained: RetainedHotspot?,
            credentials: Iap2SenderSession.WifiConfiguration?,
            network: Network?,
        ): Boolean = retained == null || credentials == null || network == null ||
            runRetainedNetworkAvailable(retained, this, credentials, network)

        /**
         * Picks the endpoint to dial from the session's endpoint, the announced service, a
         * matching control invite and the gateway. The gateway waits until the framework
         * generation is known; once the fallback budget is spent the announced port is preferred.
         */
        fun candidates(
            offer: CarPlayHotspotJoin.Offer<Round>,
            network: Network?,
            nextAdvertise: Ref.LongRef,
            credentials: Iap2SenderSession.WifiConfiguration?,
            round: Round,
            discovery: CarPlayServiceBrowser?,
            fallbackIndex: Ref.IntRef,
            retained: Boolean,
            matchingInvite: Ref.ObjectRef<CarPlayCtrlInvite?>,
            requireIdentity: Boolean,
            previousSources: Ref.ObjectRef<String?>,
            frameworkGenerationKnown: Boolean,
            fallbackBudgetExhausted: Boolean,
        ): Iap2SenderSession.CarPlayEndpoint? {
            val base = round.endpoint ?: credentiallessEndpoint((credentials ?: offer.wifi).ssid) ?: return null
            val now = SystemClock.elapsedRealtime()
            if (network != null && credentials != null && now >= nextAdvertise.element) {
                nextAdvertise.element = now + 5_000L
                runEnsureRetryAdvertisement(this, offer, credentials, round, network)
            }
            val properties = network?.let { offer.network.properties(it) }
            CandidateInviteMatcher(this, round, matchingInvite, requireIdentity)(
                network?.let {
                    advertiser.matchingInvite(
                        it, properties, recovery?.confirmedReceiverId ?: base.deviceIdentifier,
                        base.ipAddresses, target?.address.orEmpty(), 30_000L,
                    )
                },
            )
            val service = discovery?.endpoint()
            val invite = matchingInvite.element?.peer?.hostAddress
            val gateway = properties?.routes?.firstOrNull { it.hasGateway() }?.gateway?.hostAddress
                ?.takeIf { frameworkGenerationKnown }
            val endpoint = profileEndpoint(
                profile, base, base.ipAddresses, service?.host?.hostAddress, service?.port, invite, gateway,
                preferService = fallbackBudgetExhausted,
                fallbackIndex = fallbackIndex.element,
                retainedReceiverProof = retained,
                discoveryHandoverModel = service?.attributes?.get("model")?.toString(Charsets.UTF_8)
                    ?.takeIf { round.discoveryCredentials != null },
            )
            CandidateSourcesLogger(previousSources, this)(
                "round=${round.number} session=${base.ipAddresses.size}@${base.airPlayPort} " +
                    "service=${service?.port ?: "none"} invite=${invite != null} gateway=${gateway != null} " +
                    "selected=${endpoint.ipAddresses.size}@${endpoint.airPlayPort}",
            )
            return endpoint
        }

        /** One Bluetooth iAP2 session of the attempt, as the hotspot join sees it. */
        internal class Round(
            override val number: Long,
            override val network: CarPlayNetwork,
            private val started: Long,
        ) : CarPlayHotspotJoin.Link {
            @Volatile override var linkAlive = true
            @Volatile override var knownAccessPoint: Pair<Network, CarPlayNetwork.AccessPoint>? = null
            @Volatile override var retainedLink: CarPlayNetwork.VerifiedLink? = null
            @Volatile var sender: Iap2SenderSession? = null
            /** The last protocol step and when it happened. */
            @Volatile var progress: Pair<String, Long> = "started" to started
            @Volatile var handoverProgressAt: Long? = null
            @Volatile var outcome: String? = null
            @Volatile var credentials = false
            @Volatile var discoveryCredentials: Iap2SenderSession.WifiConfiguration? = null
            @Volatile var generation: ReceiverProfile.LinkGeneration? = null
            @Volatile var endpoint: Iap2SenderSession.CarPlayEndpoint? = null
                private set

            @Synchronized fun update(next: Iap2SenderSession.CarPlayEndpoint) {
                endpoint = mergeRoundEndpoint(endpoint, next)
            }

            fun duration(now: Long): Long = now - started
        }

        companion object {
            /** A candidate run that always gives an endpoint; alternate retries align to the announced port. */
            fun runCandidates(
                offer: CarPlayHotspotJoin.Offer<Round>,
                network: Network,
                nextAdvertise: Ref.LongRef,
                attempt: Attempt,
                credentials: Iap2SenderSession.WifiConfiguration,
                round: Round,
                discovery: CarPlayServiceBrowser,
                fallbackIndex: Ref.IntRef,
                retainedRequest: Boolean,
                matchingInvite: Ref.ObjectRef<CarPlayCtrlInvite?>,
                requireIdentity: Boolean,
                previousSources: Ref.ObjectRef<String?>,
                refresh: Boolean,
                alignRetry: Boolean,
            ): Iap2SenderSession.CarPlayEndpoint {
                // A refresh checks the control advertisement now rather than when it is next due.
                if (refresh) nextAdvertise.element = 0L
                return attempt.candidates(
                    offer = offer, network = network, nextAdvertise = nextAdvertise, credentials = credentials,
                    round = round, discovery = discovery, fallbackIndex = fallbackIndex, retained = retainedRequest,
                    matchingInvite = matchingInvite, requireIdentity = requireIdentity,
                    previousSources = previousSources, frameworkGenerationKnown = true,
                    fallbackBudgetExhausted = alignRetry,
                ) ?: checkNotNull(credentiallessEndpoint(credentials.ssid))
            }

            /** Keeps _carplay-ctrl._tcp advertised on the offer's network while the offer is current. */
            fun runEnsureRetryAdvertisement(
                attempt: Attempt,
                offer: CarPlayHotspotJoin.Offer<Round>,
                credentials: Iap2SenderSession.WifiConfiguration,
                round: Round,
                network: Network,
            ): Boolean {
                if (attempt.cancelled || attempt.hotspots.current !== offer) return false
                // VW (MIB3) receivers are re-announced while no invite has come.
                return attempt.advertiser.ensureForNetwork(credentials.ssid, attempt.profile == HeadUnitProfile.VW, network)
                    .also { if (!it) attempt.trace("CTRL: round=${round.number} advertisement not ready") }
            }

            /** The retained hotspot still carries these credentials on this network. */
            fun runRetainedNetworkAvailable(
                retained: RetainedHotspot,
                attempt: Attempt,
                credentials: Iap2SenderSession.WifiConfiguration,
                network: Network,
            ): Boolean = !attempt.lostNetwork && retained.credentials.ssid == credentials.ssid &&
                retained.network.reuseRetained(retained.link, credentials.ssid) == network

            private fun audioOrderPref(target: TargetDevicePrefs.Target) = "audio-order." + target.address.uppercase(Locale.ROOT)
        }
    }

    /** A verified hotspot kept open past its attempt, for the next attempt to the same car. */
    internal class RetainedHotspot(
        val network: CarPlayNetwork,
        val link: CarPlayNetwork.VerifiedLink,
        val credentials: Iap2SenderSession.WifiConfiguration,
        val address: String,
        val endpoint: Iap2SenderSession.CarPlayEndpoint?,
    )

    /** What a recovery attempt knows from the one it replaces. */
    internal class Recovery(
        val confirmedReceiverId: String?,
        val credentials: Iap2SenderSession.WifiConfiguration?,
    )

    /** Why the attempt's session ended; the first reason stays. */
    internal class Liveness {
        @Volatile var endedBy: String? = null
            private set

        @Synchronized fun end(reason: String) {
            if (endedBy == null) endedBy = reason
        }
    }

    /**
     * The phone's own iAP2 RFCOMM record, published while discovery is enabled, for cars that dial
     * the phone; each link accepted while an attempt runs becomes an inbound round of it.
     */
    internal inner class Inbound {
        @Volatile var controlPublished = false
            private set
        private var server: BluetoothServerSocket? = null

        @Synchronized fun enable(enabled: Boolean) {
            if (!enabled) {
                server?.let { runCatching { it.close() } }
                server = null
                controlPublished = false
                return
            }
            if (server != null) return
            val listening = try {
                context.getSystemService(BluetoothManager::class.java)?.adapter
                    ?.listenUsingRfcommWithServiceRecord("Wireless iAP", DEVICE_IAP2_UUID) ?: return
            } catch (e: Exception) {
                // No permission or no adapter: the phone stays undiscoverable for inbound cars.
                return log.log("CARPLAY_INBOUND", "not published ${e.javaClass.simpleName}")
            }
            server = listening
            controlPublished = true
            Thread({ accept(listening) }, "carplay-inbound").apply { isDaemon = true }.start()
        }

        private fun accept(listening: BluetoothServerSocket) {
            while (true) {
                val socket = try { listening.accept() } catch (_: IOException) { break }
                val attempt = current?.takeIf { !it.cancelled }
                if (attempt == null) {
                    runCatching { socket.close() }
                    continue
                }
                Thread({
                    val stream = StreamDuplexStream(socket.inputStream, socket.outputStream) { runCatching { socket.close() } }
                    val channel = Iap2LinkChannel(stream, "iap2-bt-inbound", InboundSessionTracer(attempt))
                    try {
                        InboundSessionRunner(attempt)(channel, INBOUND_SESSION_TIMEOUT_MS)
                    } catch (e: IOException) {
                        attempt.trace("BT-S: 车机连入的会话结束 - ${e.message}")
                    } finally {
                        channel.close()
                    }
                }, "carplay-inbound-session").apply { isDaemon = true }.start()
            }
            // A failed listener is forgotten, so the next enable(true) listens again.
            synchronized(this) { if (server === listening) { controlPublished = false; server = null } }
        }
    }

    /** UI requests to the receiver and screen changes, as the attempt's screen summary. */
    internal class UiTrace(private val attempt: Attempt) {
        private val requests = AtomicLong()

        fun begin(): Long = requests.incrementAndGet().also { screen("request=$it") }

        fun current(request: Long): Boolean = request == requests.get()

        fun trying(request: Long, number: Int) = screen("request=$request try=$number")

        fun owned(request: Long, key: () -> String) = screen("request=$request owned key=${key()}")

        fun screenChanged(state: String, owned: Boolean, returned: Boolean, key: () -> String) =
            screen("state=$state owned=$owned returned=$returned" + if (owned) " key=${key()}" else "")

        private fun screen(text: String) {
            attempt.summary.screen(attempt.attemptId, "carPlayScreen={$text}")
            attempt.logger.log("CARPLAY_SCREEN", text)
        }
    }

    /**
     * The receiver's touch devices: a tap on the notice card's confirm acknowledges it; otherwise
     * contacts map through the picture onto the owner's source as down and up edges.
     */
    internal class Touch(private val attempt: Attempt) {
        private val devices = HashMap<String, TouchReport>()
        private var pressed = false
        private var last = 0.0 to 0.0
        /** The picture on the receiver and the notice card on it, set by the video stage. */
        @Volatile var picture: CarPlayPicture? = null
        @Volatile var notice: NoticeTargets? = null

        @Synchronized fun addDevices(descriptors: Map<String, ByteArray>, origin: String) {
            for ((id, descriptor) in descriptors) {
                // An empty descriptor removes the device.
                val layout = descriptor.takeIf { it.isNotEmpty() }?.let(TouchReport::fromDescriptor)
                if (layout == null) devices.remove(id) else devices[id] = layout
                attempt.logger.log("CARPLAY_TOUCH_DEVICE", "origin=$origin id=$id touch=${layout != null}")
            }
        }

        /** True when the report was used; false lets the caller handle it as navigation. */
        @Synchronized fun report(id: String, report: ByteArray, origin: String): Boolean {
            val layout = devices[id]?.takeIf { report.size >= it.length } ?: return false
            val down = layout.down(report, 0)
            val x = layout.x(report, 0)
            val y = layout.y(report, 0)
            if (down && !pressed && notice?.confirm?.contains(x, y) == true) {
                notice = null
                attempt.output.notices.acknowledge()
                attempt.logger.log("CARPLAY_NOTICE", "acknowledged origin=$origin")
                return true
            }
            val picture = picture ?: return false
            val session = attempt.owner.session
            if (down) {
                val point = picture.sourcePoint(x, y) ?: return pressed
                if (!pressed) pressed = session.carPlayTouch(true, point.first, point.second, picture.sourceWidth, picture.sourceHeight)
                last = point
                return pressed
            }
            if (!pressed) return false
            pressed = false
            if (!session.carPlayTouch(false, last.first, last.second, picture.sourceWidth, picture.sourceHeight)) {
                session.releaseCarPlayTouch()
            }
            return true
        }
    }
}
