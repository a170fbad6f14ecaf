/*
 * Runs the phone-side browser projection service: a local HTTP endpoint serves the page assets,
 * issues a browser credential, and streams the current video source either over a WebRTC peer or
 * as polled JPEG frames and PCM batches. Frames and audio events from the active source arrive
 * through frame and audio under sourceLock, which also guards the source identity, SPS/PPS, size
 * and a short buffer of recent units. Every identity, format or size change bumps epoch, and peers
 * or viewers built for an older epoch are refused or closed. The object's monitor serialises
 * access, control and sound ownership, connectLock serialises peer and viewer setup, and start
 * must run before requests are served.
 */
package dev.carmode.carplusprobe;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class ProjectionController {
    /**
     * Batch lengths for polled PCM at 48 kHz: 240 ms gives 240 * 48,000 / 1,000 = 11,520 frames
     * per pull, and 80 ms gives 3,840.
     */
    private static final int COMPAT_AUDIO_BATCH_MS = 240;
    private static final int COMPAT_AUDIO_LEGACY_MS = 80;
    /**
     * A compatible audio stream with no pull for this long is closed by checkNetwork, and a played
     * confirmation counts only if the last batch went out within this window.
     */
    private static final long COMPAT_AUDIO_LEASE_MS = 1_800;
    /**
     * compatibleDisplayed treats the JPEG viewer as showing a picture only while its last
     * displayed report is younger than this.
     */
    private static final long COMPAT_DISPLAY_GRACE_MS = 4_500;
    /**
     * Only browser-reported event names in this set are accepted by mediaDiagnostic; any other
     * name is answered with 400 before anything reaches the log.
     */
    private static final Set<String> MEDIA_EVENTS = new HashSet<>(Arrays.asList("video_autoplay_blocked",
            "audio_autoplay_blocked", "video_play_failed", "sdp_remote_failed", "sdp_answer_failed",
            "sdp_local_failed", "video_format_rejected", "ice_gather_failed", "video_flow",
            "stats_unavailable", "ice_connection_failed", "answer_http_failed"));
    private final ProbeApplication app;
    private final Object sourceLock = new Object();
    private final Object connectLock = new Object();
    /**
     * Maps a page stage key to the nanoTime it was last logged, so pageDiagnostic can log each key
     * at most once per 10 s; start clears it.
     */
    private final Map<String, Long> pageDiagnostics = new HashMap<>();
    /**
     * Last INIT format per audio scope, where index 1 is the scope audio() is called with tts
     * true. It is replayed to new peers and compatible audio streams so they can handle PCM that
     * arrives after they join. Guarded by sourceLock.
     */
    private final AudioProtocol.Format[] audioFormats = new AudioProtocol.Format[2];
    /**
     * True when the scope's last event was PAUSE or STOP rather than INIT or RESUME; replayed as a
     * PAUSE event to newcomers.
     */
    private final boolean[] audioPaused = new boolean[2];
    /**
     * Units since the last key frame, kept so a JPEG viewer opened mid-stream can start decoding
     * from a key frame. Guarded by sourceLock together with gopBytes and capped at 30 units or 2
     * MiB.
     */
    private final Deque<VideoDecoder.Unit> recentGop = new ArrayDeque<>();
    /**
     * Set when projection is started from the phone, from the browser or by the synthetic source;
     * /offer and /compat/open refuse without it.
     */
    private volatile boolean requested;
    /**
     * True after a browser start while no phone session exists or is wanted; snapshot then tells
     * the page to continue on the phone.
     */
    private volatile boolean startPending;
    private volatile SyntheticProjection synthetic;
    private volatile ProjectionHttp http;
    private volatile ProjectionPeer peer;
    private volatile ProjectionPeer controlPeer;
    /**
     * Peer whose browser playback currently keeps the local output muted. Only read and written
     * under the object monitor.
     */
    private ProjectionPeer audioPeer;
    private volatile boolean browserSound;
    private volatile Object sourceIdentity;
    private volatile byte[] sps;
    private volatile byte[] pps;
    private volatile int width;
    private volatile int height;
    /**
     * Starts at 1 and only increases; a peer or viewer remembers the value it was created with and
     * is treated as stale once it differs.
     */
    private volatile long epoch = 1;
    /**
     * nanoTime of the last accepted video frame, with 0 meaning none; sourceFresh treats the
     * source as live for 5 s after it.
     */
    private volatile long lastVideo;
    /**
     * nanoTime of the last non-empty PCM on an initialised, unpaused scope; nativeAudioRecent
     * reads it.
     */
    private volatile long lastPcm;
    private int gopBytes;
    /**
     * Last synthetic touch position as a fraction of the video size, so 0.5, 0.5 is the centre.
     */
    public volatile double testX = .5;
    public volatile double testY = .5;
    public volatile long syntheticTouches;
    public volatile long syntheticReleases;
    private volatile String state = "未启动";
    private volatile String error = "";
    /**
     * Incremented by endProjection and stop, so an /offer that captured the old value while
     * waiting can tell its run has ended.
     */
    private volatile long runGeneration;
    public final BrowserAccess access = new BrowserAccess();
    /**
     * Credential the current peer was created under; authorized(peer) checks that it is still
     * valid.
     */
    private volatile String peerGrant = "";
    private final BrowserAudioState sound = new BrowserAudioState();
    /**
     * The single JPEG fallback viewer, or null. Replaced under the monitor, but frame and audio
     * read it without that lock.
     */
    private volatile CompatibleViewer compatible;
    /**
     * Local address and routes the browser joined through. Null means no browser access is bound,
     * and checkBrowserAccess then rejects every credentialed request.
     */
    private BrowserNetworkBinding networkBinding;

    /**
     * State for one JPEG fallback page, tied to its grant, page view id, and the source and epoch
     * current when it opened. Touch events route back through compatibleTouch, and the decoder
     * turns offered video units into JPEG frames.
     */
    private final class CompatibleViewer {
        /**
         * Random value returned as the image cookie; compatibleFrame serves frames only to
         * requests carrying it.
         */
        final String cookie = UUID.randomUUID().toString();
        final String grant;
        final String view;
        final long sourceEpoch;
        final Object source;
        final RemoteTouch touch;
        final ProjectionJpeg decoder;
        /**
         * Updated on each frame poll; checkNetwork closes the viewer once 8 s pass without one.
         */
        long lastRequest = SystemClock.elapsedRealtime();
        /**
         * elapsedRealtime of the last state report saying the frame was visible and displayed; a
         * hidden report resets it to 0.
         */
        volatile long lastDisplayed;
        boolean displayedLogged;
        volatile CompatibleAudio audio;
        /**
         * Highest audio run token accepted: a smaller token is refused, an equal one continues the
         * stream, and a larger one restarts it.
         */
        long audioRun;

        CompatibleViewer(String grant, String view, long sourceEpoch,
                         Object source, int edge) {
            this.grant = grant;
            this.view = view;
            this.sourceEpoch = sourceEpoch;
            this.source = source;
            touch = new RemoteTouch((action, x, y) -> ProjectionController.this.compatibleTouch(this,
                    action, x, y));
            decoder = new ProjectionJpeg(edge, event -> app.logs.add("BROWSER_COMPAT", event));
        }
    }

    /**
     * Polled PCM stream for a JPEG viewer. sent is the sequence number of the last packet issued,
     * played the highest sequence the page confirmed, and owns records whether the local output is
     * muted in its favour.
     */
    private static final class CompatibleAudio {
        final int batchFrames;
        final ProjectionPcm pcm;
        int sent;
        int played;
        long lastIssued;
        long lastPull;
        boolean owns;

        CompatibleAudio(boolean buffered) {
            // The page's buffered flag picks 480 as ProjectionPcm's third argument with 240 ms
            // batches (11,520 frames); otherwise it picks 200 with 80 ms batches (3,840 frames).
            int buffer = buffered ? 480 : 200;
            batchFrames = (buffered ? COMPAT_AUDIO_BATCH_MS
                    : COMPAT_AUDIO_LEGACY_MS) * 48_000 / 1_000;
            pcm = new ProjectionPcm(48_000, 0, buffer);
        }
    }

    public ProjectionController(ProbeApplication app) { this.app = app; }

    /**
     * The service counts as enabled exactly while the HTTP server object exists.
     */
    public boolean enabled() { return http != null; }

    public boolean testing() { return synthetic != null; }

    public boolean requested() { return requested; }

    public boolean startPending() { return startPending; }

    /**
     * The phone is starting the connection itself, so no prompt to continue on the phone is
     * needed.
     */
    public synchronized void startFromPhone() {
        requested = true;
        startPending = false;
    }

    /**
     * Marks the start pending when no live session exists and none is wanted, so snapshot tells
     * the page to finish the connection on the phone.
     */
    private synchronized boolean startFromBrowser(String grant) {
        if (!enabled() || !app.settings.browser() || !access.valid(grant)) return false;
        requested = true;
        if ((app.session == null || app.session.isClosing()) && !app.wantSession) startPending = true;
        return true;
    }

    /**
     * Ends the current browser's access while keeping requested and the source. The notifyAll
     * wakes an /offer waiting for SPS so it rechecks the revoked credential and fails at once
     * instead of running out its 18 s deadline.
     */
    public synchronized void replaceBrowser() {
        networkBinding = null;
        access.revoke();
        closeCompatible();
        stopVoice();
        ProjectionPeer old = peer;
        if (old != null) old.close("phone selected another receiver");
        synchronized (sourceLock) { sourceLock.notifyAll(); }
        state = "等待新的浏览器接入";
    }

    /**
     * runGeneration is bumped first so an in-flight /offer sees the run ended; source(null) then
     * bumps epoch and closes any peer still attached. The phone session is stopped as the phone's
     * stop does it, so a browser that starts again is told to continue on the phone.
     */
    public synchronized void endProjection() {
        runGeneration++;
        requested = false;
        startPending = false;
        replaceBrowser();
        stopSynthetic();
        source(null);
        app.stopRequested("USER_STOP");
        state = "投屏已结束，网页入口仍可使用";
    }

    public boolean remoteOutput() { return enabled() && !testing(); }

    public Object sourceIdentity() { return sourceIdentity; }

    public long epoch() { return epoch; }

    public boolean authorized() { return access.authorized(); }

    /**
     * The candidate must still be the published peer and the grant it was created under must still
     * be valid.
     */
    public boolean authorized(ProjectionPeer candidate) {
        return enabled() && peer == candidate && access.valid(peerGrant);
    }

    public boolean browserSound() { return browserSound; }

    /**
     * Called by /offer before the peer is activated: it checks the new peer against the current
     * source and epoch, then selects browser playback.
     */
    private synchronized boolean prepareBrowserSound(ProjectionPeer next) {
        if (!authorized(next) || next.closed() || next.sourceIdentity != sourceIdentity
                || next.sourceEpoch != epoch) return false;
        browserSound = true;
        sound.select(true);
        return true;
    }

    /**
     * Applies a browser sound switch only from a connected, current peer whose event epoch
     * matches. Switching off also releases audio ownership, which unmutes the local output of a
     * session source.
     */
    public synchronized boolean browserSound(ProjectionPeer next, long eventEpoch, boolean value) {
        if (!authorized(next) || next.closed() || !next.connected
                || next.sourceIdentity != sourceIdentity || next.sourceEpoch != epoch
                || eventEpoch != epoch) return false;
        boolean changed = browserSound != value;
        browserSound = value;
        sound.select(value);
        if (!value && audioPeer != null) audioOwnership(audioPeer, false);
        if (changed) app.logs.add("WEBRTC_AUDIO_REQUEST", value
                ? "authorized viewer requested browser playback; local output retained until media and playback proofs"
                : "authorized viewer returned sound to current phone output; no volume or resume change");
        return true;
    }

    /**
     * True within 2 s of the last PCM counted by audio(); for example, PCM 1.5 s ago gives true,
     * 2.5 s ago gives false.
     */
    public boolean nativeAudioRecent() {
        return lastPcm > 0 && System.nanoTime() - lastPcm < 2_000_000_000L;
    }

    public String soundGuide() {
        return "浏览器播放需要原厂车联使用互联通道。原厂："
                + RefineContent.soundPath(app.selectedSource()) + "。"
                + RefineContent.browserSoundNote(app.selectedSource());
    }

    public String soundStatus() { return sound.status(); }

    /**
     * Reports from anything but the current peer are ignored. sound.observe receives whether the
     * peer is still valid for this source and epoch, and the ownership it decides is then applied
     * through audioOwnership.
     */
    public synchronized void audioProof(ProjectionPeer next, boolean browserAudio,
                                        boolean browserMuted, boolean audioSent,
                                        boolean audioFailed) {
        if (peer != next) return;
        sound.observe(authorized(next) && !next.closed() && next.sourceIdentity == sourceIdentity
                        && next.sourceEpoch == epoch, nativeAudioRecent(), audioSent, browserAudio,
                browserMuted, audioFailed);
        audioOwnership(next, sound.owns());
    }

    private void stopVoice() {
        LoopbackSession active = app.session;
        if (active != null) active.stopMicrophone("BROWSER_ACCESS_ENDED");
    }

    /**
     * When a JPEG viewer exists, only its display state counts; the WebRTC peer is consulted only
     * without one.
     */
    public boolean decoded() {
        CompatibleViewer fallback = compatible;
        if (fallback != null) return compatibleDisplayed(fallback);
        ProjectionPeer current = peer;
        return authorized() && current != null && !current.closed() && current.decoded();
    }

    public BrowserAccess.Ticket pending() { return access.pending(); }

    /**
     * Approval binds a new network record with no local address, then clears the fallback viewer,
     * microphone and current peer so the approved browser starts fresh.
     */
    public synchronized boolean decide(String id, long request, boolean approve) {
        if (!enabled() || !app.settings.browser()
                || !access.decide(id, request, approve)) return false;
        if (approve) {
            networkBinding = new BrowserNetworkBinding(null, port(), addressRoutes());
            closeCompatible();
            stopVoice();
            ProjectionPeer old = peer;
            if (old != null) old.close("phone approved replacement");
        }
        return true;
    }

    public synchronized void reconnectBrowser() {
        closeCompatible();
        ProjectionPeer old = peer;
        if (old != null) old.close("phone requested browser reconnect");
    }

    /**
     * Requires the peer to be current and authorized and lets access.keep decide on the peer's
     * grant.
     */
    public boolean keep(ProjectionPeer next) {
        return authorized(next) && access.keep(peerGrant);
    }

    /**
     * Expires the fallback viewer first: it is closed when its grant lapsed, the epoch moved, or 8
     * s passed without a frame poll. Otherwise held touches expire and its audio lease ends once
     * video is stale or 1.8 s passed without a pull. Then, if a browser is bound, the access
     * routes are rechecked.
     */
    public synchronized void checkNetwork() {
        CompatibleViewer old = compatible;
        if (old != null) {
            long now = SystemClock.elapsedRealtime();
            if (!access.valid(old.grant) || old.sourceEpoch != epoch
                    || now - old.lastRequest > 8_000) closeCompatible();
            else {
                old.touch.expire(now);
                // A stalled page must not keep the local audio output muted.
                CompatibleAudio audio = old.audio;
                if (audio != null && (!sourceFresh() || now - audio.lastPull
                        >= COMPAT_AUDIO_LEASE_MS)) closeCompatibleAudio(old);
            }
        }
        if (!enabled() || networkBinding == null) return;
        checkNetwork(addressRoutes(), SystemClock.elapsedRealtime());
    }

    /**
     * Routes and time are passed in rather than read here. Only REPLACED ends the browser access;
     * MISSING and RECOVERED are logged and the binding kept.
     */
    synchronized void checkNetwork(List<ProjectionAddresses.Entry> routes, long now) {
        if (networkBinding == null) return;
        switch (networkBinding.observe(routes, now)) {
            case MISSING -> app.logs.add("WEBRTC_NETWORK",
                    "车机访问地址暂时不可用，等待原网络恢复");
            case RECOVERED -> app.logs.add("WEBRTC_NETWORK",
                    "原访问网络已恢复，保留浏览器接入");
            case REPLACED -> {
                replaceBrowser();
                state = "网络已变化，请打开手机显示的当前地址";
                app.logs.add("WEBRTC_NETWORK",
                        "车机访问网络已变化或超过恢复时限，已结束本次浏览器接入");
            }
            default -> {
            }
        }
    }

    /**
     * Returns null when a credentialed request may proceed, otherwise the error response. The
     * order matters: address and grant are checked first, then checkNetwork may drop the binding,
     * a route still being awaited gives 503, and access.keep decides last.
     */
    private synchronized ProjectionHttp.Response checkBrowserAccess(String grant, String localAddress) {
        if (!enabled() || networkBinding == null
                || !networkBinding.accepts(localAddress) || !access.valid(grant)) {
            return fail(403, "本次接入已结束或浏览器已更换，请手动重新接入");
        }
        checkNetwork();
        // checkNetwork can call replaceBrowser, which sets networkBinding to null, so it is read
        // again here.
        if (networkBinding == null) {
            return fail(403, "本次接入已结束或浏览器已更换，请手动重新接入");
        }
        if (networkBinding.awaitingRoute()) {
            return fail(503, "正在等待原访问网络恢复");
        }
        if (!access.keep(grant)) {
            return fail(403, "本次接入已结束或浏览器已更换，请手动重新接入");
        }
        return null;
    }

    /**
     * Live means a frame arrived within 5 s; a value of 0 means no frame since the last reset.
     */
    public boolean sourceFresh() {
        long last = lastVideo;
        return last != 0 && System.nanoTime() - last < TimeUnit.SECONDS.toNanos(5);
    }

    /**
     * Status text for the phone, checked from the earliest missing step: access, live video, then
     * the fallback viewer or the WebRTC peer's progress.
     */
    public String browserStage() {
        if (!authorized()) return "等待浏览器接入";
        if (!sourceFresh()) return "等待手机车联画面";
        CompatibleViewer fallback = compatible;
        if (fallback != null) return compatibleDisplayed(fallback)
                ? "画面已显示 · 兼容模式" : "等待浏览器显示兼容画面";
        ProjectionPeer current = peer;
        if (current == null || current.closed() || !current.controlReady()) return "正在建立浏览器连接";
        if (!current.browserHasVideo()) return "等待车机接收视频";
        return current.decoded() ? "画面已显示" : "等待浏览器出画";
    }

    public String status() { return state + (error.isEmpty() ? "" : "\n" + error); }

    /**
     * Reports 8787, the port start listens on, even while the server is not running.
     */
    public int port() { var h = http; return h == null ? 8787 : h.port(); }

    /**
     * Does nothing while already running. Resets credentials, peer grant and sound selection,
     * opens the server with request as its handler, and binds an existing phone session as the
     * source and switches it to remote output.
     */
    public synchronized void start() throws IOException {
        if (!app.settings.browser()) throw new IOException("当前输出为本机");
        if (http != null) return;
        pageDiagnostics.clear();
        access.start();
        peerGrant = "";
        browserSound = false;
        sound.select(false);
        sound.release();
        error = "";
        http = new ProjectionHttp(8787, this::request);
        networkBinding = null;
        state = "网页入口已就绪";
        LoopbackSession session = app.session;
        if (session != null) {
            source(session);
            session.remoteOutput(true);
        }
        app.logs.add("WEBRTC_SERVER_STARTED", "local HTTP port=8787; first receiver; session credentials; native start is separate; credentials redacted");
    }

    /**
     * Closes the server first so no new request arrives, then revokes access, closes the viewer,
     * voice, synthetic source and peer, and clears the source under sourceLock. The epoch bump and
     * notifyAll there make any waiting /offer exit and any leftover peer or viewer stale.
     */
    public synchronized void stop() {
        runGeneration++;
        requested = false;
        startPending = false;
        ProjectionHttp oldHttp = http;
        http = null;
        if (oldHttp != null) oldHttp.close();
        networkBinding = null;
        access.reset();
        closeCompatible();
        stopVoice();
        peerGrant = "";
        browserSound = false;
        sound.select(false);
        sound.release();
        stopSynthetic();
        ProjectionPeer oldPeer = peer;
        if (oldPeer != null) oldPeer.close("server stopped");
        LoopbackSession session = app.session;
        if (session != null) session.remoteOutput(false);
        synchronized (sourceLock) { sps = pps = null; width = height = 0; sourceIdentity = null; lastVideo = 0; epoch++; clearGop(); sourceLock.notifyAll(); }
        state = "未启动";
        error = "";
    }

    /**
     * Refuses while a native connection, self test, decoder or probe is active. The synthetic
     * source is registered with source() before start, so its first frames already match
     * sourceIdentity.
     */
    public synchronized void startSynthetic() throws Exception {
        if (!enabled()) throw new IllegalStateException("请先启动浏览器投屏");
        if (app.session != null || app.wantSession || app.selfTestRunning || app.selfDecoder != null || app.probing) throw new IllegalStateException("请先断开原厂车联，再启动合成画面");
        if (synthetic != null) return;
        requested = true;
        startPending = false;
        syntheticTouches = syntheticReleases = 0;
        var next = new SyntheticProjection(this);
        synthetic = next;
        source(next);
        next.start();
    }

    /**
     * Only a running synthetic source is unregistered, and clearing the source bumps epoch and
     * closes the peer.
     */
    public synchronized void stopSynthetic() {
        var old = synthetic; synthetic = null;
        if (old != null) { old.close(); source(null); }
    }

    /**
     * Passing the current identity does nothing. Otherwise all video and audio state is reset and
     * epoch bumped under sourceLock; for example, switching from a session to the synthetic source
     * moves epoch from 5 to 6. The peer is closed after the lock is released.
     */
    public void source(Object identity) {
        synchronized (sourceLock) {
            if (sourceIdentity == identity) return;
            sourceIdentity = identity; sps = pps = null; width = height = 0; lastVideo = 0; lastPcm = 0;
            Arrays.fill(audioFormats, null); Arrays.fill(audioPaused, false); epoch++; clearGop(); sourceLock.notifyAll();
        }
        ProjectionPeer current = peer;
        if (current != null) current.close("source changed");
    }

    /**
     * Ignored when another source has already replaced this identity. The peer is closed only when
     * it was built for the ending source.
     */
    public void sourceEnded(Object identity) {
        synchronized (sourceLock) {
            if (sourceIdentity != identity) return;
            sourceIdentity = null; sps = pps = null; width = height = 0; lastVideo = 0; lastPcm = 0;
            epoch++; clearGop(); sourceLock.notifyAll();
        }
        ProjectionPeer current = peer;
        if (current != null && current.sourceIdentity == identity) current.close("source ended");
    }

    /**
     * Records freshness and format or pause state for the scope, then forwards the event to the
     * peer and compatible stream built for this same source and epoch. Both forwards run while
     * sourceLock is held.
     */
    public void audio(Object identity, boolean tts, AudioProtocol.Event event) {
        synchronized (sourceLock) {
            if (identity != sourceIdentity) return;
            int index = tts ? 1 : 0;
            // Only PCM that can be played counts as recent: it must be non-empty, follow an INIT
            // for its scope, and arrive while the scope is not paused.
            if (event.kind == AudioProtocol.Kind.PCM && event.pcm != null
                    && event.pcm.length > 0 && audioFormats[index] != null
                    && !audioPaused[index]) {
                lastPcm = System.nanoTime();
            }
            if (event.kind == AudioProtocol.Kind.INIT) {
                audioFormats[index] = event.format;
                audioPaused[index] = false;
            }
            if (event.kind == AudioProtocol.Kind.PAUSE || event.kind == AudioProtocol.Kind.STOP) {
                audioPaused[index] = true;
            }
            if (event.kind == AudioProtocol.Kind.RESUME) audioPaused[index] = false;
            ProjectionPeer current = peer;
            if (enabled() && current != null && current.sourceIdentity == identity
                    && current.sourceEpoch == epoch) current.audio(tts, event);
            CompatibleViewer fallback = compatible;
            CompatibleAudio compatibleAudio = fallback == null ? null : fallback.audio;
            if (enabled() && compatibleAudio != null && fallback.source == identity
                    && fallback.sourceEpoch == epoch) {
                compatibleAudio.pcm.accept(tts, event);
            }
        }
    }

    /**
     * Granting requires a valid peer for the current source and epoch; releasing applies only when
     * this peer is the owner, so a stale peer cannot unmute another owner's output.
     */
    public synchronized void audioOwnership(ProjectionPeer next, boolean owns) {
        if (owns) {
            if (!authorized(next) || next.closed() || next.sourceIdentity != sourceIdentity
                    || next.sourceEpoch != epoch) return;
            audioPeer = next;
            if (next.sourceIdentity instanceof LoopbackSession session) {
                session.audio.remoteMuted(true);
            }
        } else if (audioPeer == next) {
            audioPeer = null;
            if (next.sourceIdentity instanceof LoopbackSession session) {
                session.audio.remoteMuted(false);
            }
        }
    }

    public boolean ttsMuted(ProjectionPeer next) {
        return next.sourceIdentity instanceof LoopbackSession session && session.audio.ttsMuted();
    }

    /**
     * An unlocked check drops frames early, and identity is checked again under sourceLock because
     * the source can change in between. changed is only true when earlier parameters exist; for
     * example, going from 1280x720 to 1920x1080 bumps epoch, clears the buffer and closes the
     * peer.
     */
    public void frame(Object identity, byte[] au, byte[] nextSps, byte[] nextPps, int w, int h, boolean key) {
        if (!enabled() || identity != sourceIdentity || nextSps == null || nextSps.length < 4 || nextPps == null) return;
        boolean stale;
        boolean changed;
        synchronized (sourceLock) {
            if (identity != sourceIdentity) return;
            stale = !sourceFresh();
            changed = sps != null && (!Arrays.equals(sps, nextSps) || !Arrays.equals(pps, nextPps) || w != width || h != height);
            sps = nextSps; pps = nextPps; width = w; height = h; lastVideo = System.nanoTime();
            if (changed) epoch++;
            sourceLock.notifyAll();
            // Clearing on a key frame starts a fresh group; clearing on a change or after more
            // than 5 s without video drops units that can no longer be decoded.
            if (key || changed || stale) clearGop();
            // A unit is buffered only if it is a key frame or follows one already buffered.
            // Reaching 30 units or 2 MiB clears the buffer and drops the unit, so nothing more is
            // stored until the next key frame.
            if (key || !recentGop.isEmpty()) {
                if (recentGop.size() >= 30 || gopBytes + au.length > 2 * 1024 * 1024) clearGop();
                else { recentGop.addLast(new VideoDecoder.Unit(au, nextSps, nextPps, w, h, key)); gopBytes += au.length; }
            }
            CompatibleViewer fallback = compatible;
            if (fallback != null && fallback.sourceEpoch == epoch
                    && fallback.source == identity) {
                fallback.decoder.offer(au, nextSps, nextPps, w, h, key);
            }
        }
        // Logged only for the first frame after a gap or a format change, not for every frame.
        if (stale || changed) app.logs.add("WEBRTC_SOURCE_VIDEO", "手机已收到" + (identity == synthetic ? "合成" : "原厂") + "画面 " + w + "x" + h);
        ProjectionPeer current = peer;
        if (current != null && current.sourceIdentity == identity) {
            // A peer built for an older epoch is closed as well, because its negotiated parameters
            // no longer match.
            if (changed || current.sourceEpoch != epoch) current.close("source video format changed");
            else current.frame(au, key, System.nanoTime());
        }
    }

    private void clearGop() { recentGop.clear(); gopBytes = 0; }

    /**
     * A phone session reports its own touch coordinate space; other sources use the video size.
     */
    public int touchWidth() { var source = sourceIdentity; return source instanceof LoopbackSession s ? s.touchWidth() : width; }

    public int touchHeight() { var source = sourceIdentity; return source instanceof LoopbackSession s ? s.touchHeight() : height; }

    /**
     * Besides the peer checks, the source must be live: a synthetic source must still be the
     * running one, and a session must be the app's current session and not closing.
     */
    public boolean sourceReady(ProjectionPeer next) {
        var source = sourceIdentity;
        return authorized(next) && !next.closed() && next.sourceIdentity == source && next.sourceEpoch == epoch && sourceFresh()
            && ((source == synthetic && source != null)
                || (source instanceof LoopbackSession s && app.session == s && !s.isClosing()));
    }

    /**
     * Mirrors audioOwnership for input: only a valid, current peer can take control, and only the
     * holder can give it back.
     */
    public synchronized void controlOwnership(ProjectionPeer next, boolean owns) {
        if (owns) {
            if (!authorized(next) || next.closed() || next.sourceIdentity != sourceIdentity
                    || next.sourceEpoch != epoch) return;
            controlPeer = next;
            if (next.sourceIdentity instanceof LoopbackSession session) {
                session.remoteControl(true);
            }
        } else if (controlPeer == next) {
            controlPeer = null;
            if (next.sourceIdentity instanceof LoopbackSession session) {
                session.remoteControl(false);
            }
        }
    }

    /**
     * A peer that has closed but still holds control skips the credential check, so its last
     * events still reach the source. Session sources handle the touch themselves; the synthetic
     * source only counts and records it.
     */
    public synchronized boolean touch(ProjectionPeer next, int action, int x, int y) {
        if (controlPeer != next || (!next.closed() && !authorized(next))) return false;
        var source = next.sourceIdentity;
        if (source instanceof LoopbackSession s) return s.remoteTouch(action, x, y);
        if (source == synthetic && synthetic != null) {
            syntheticTouches++;
            if (action == SingleTouch.UP) syntheticReleases++;
            // Math.max keeps the divisor at least 1 before the size is known; for example, x = 640
            // with width 1280 gives 0.5.
            testX = x / (double) Math.max(1, width);
            testY = y / (double) Math.max(1, height);
            return true;
        }
        return false;
    }

    /**
     * Status updates from a replaced peer are dropped.
     */
    public void peerState(ProjectionPeer next, String value) {
        if (peer == next) {
            state = value;
            peerDiagnostic(next, "STATE", value);
        }
    }

    /**
     * For session sources the entry is attached to the session's connection trace.
     */
    public void peerDiagnostic(ProjectionPeer next, String kind, String message) {
        if (peer != next) return;
        var trace = next.sourceIdentity instanceof LoopbackSession session
                ? session.connectionTrace : null;
        app.logs.add(trace, "WEBRTC_" + kind, "peer=" + next.id + " " + message);
    }

    /**
     * Only the current peer's closing resets sound selection and the microphone. The peer field
     * itself is left in place until a new offer replaces it.
     */
    public synchronized void peerClosed(ProjectionPeer next) {
        if (peer == next) {
            browserSound = false;
            sound.select(false);
            sound.release();
            stopVoice();
            state = enabled() ? "等待浏览器重新连接" : "未启动";
        }
    }

    public void error(String message) {
        error = message;
        app.logs.add("WEBRTC_ERROR", message);
    }

    /**
     * phase is idle before a start request and ready once a source with SPS and PPS exists. It is
     * failed when nothing is pending, wanted, connected or synthetic and a connection failure is
     * recorded, and preparing otherwise. JSON errors are ignored, so a partly filled object can be
     * returned.
     */
    public org.json.JSONObject snapshot() {
        var session = app.session;
        boolean ready = requested && sourceIdentity != null && sps != null && pps != null;
        boolean failed = requested && !startPending && !app.wantSession && session == null && !testing()
            && !app.connectionFailure.isEmpty();
        String phase = !requested ? "idle" : ready ? "ready" : failed ? "failed" : "preparing";
        boolean fresh = sourceFresh();
        String message = !requested ? "点击开始投屏，连接手机车联"
            : startPending ? "请在手机打开 CarMode，继续车联连接"
            : failed ? "手机车联连接未完成，请重试或按手机提示处理"
            : ready ? (fresh ? "画面已就绪，正在连接车机浏览器" : "手机车联画面暂时中断，恢复后继续投屏")
            : session != null && (session.waitingForVivo() || session.waitingForHonor() || session.preparingSource() || session.waitingForCmd())
            ? "请按手机上的原厂车联提示完成连接确认"
            : "正在准备手机车联画面";
        var item = new org.json.JSONObject();
        try {
            item.put("phase", phase).put("message", message).put("requested", requested)
                .put("run", runGeneration).put("source", testing() ? "synthetic" : "native")
                .put("width", width).put("height", height).put("touchWidth", touchWidth())
                .put("touchHeight", touchHeight()).put("epoch", epoch).put("sourceFresh", fresh)
                .put("browserSound", browserSound).put("audioNativeReady", nativeAudioRecent())
                .put("audioOwns", sound.owns()).put("audioGuide", soundGuide())
                .put("syntheticTouches", syntheticTouches).put("syntheticReleases", syntheticReleases)
                .put("state", state).put("error", error);
        } catch (Exception ignored) {}
        return item;
    }

    /**
     * For example, page_requested logged at 0 s and again requested at 4 s is skipped, while a
     * request at 11 s is logged.
     */
    private synchronized void pageDiagnostic(String key) {
        long now = System.nanoTime();
        Long last = pageDiagnostics.get(key);
        if (last != null && now - last < TimeUnit.SECONDS.toNanos(10)) return;
        pageDiagnostics.put(key, now);
        app.logs.add("WEBRTC_PAGE", key);
    }

    /**
     * The viewer must still be published, on the current epoch, with live video and a valid grant.
     * With the 4.5 s grace, a display report 3 s old counts and one 5 s old does not.
     */
    private boolean compatibleDisplayed(CompatibleViewer viewer) {
        return viewer == compatible && viewer.sourceEpoch == epoch && sourceFresh()
                && access.valid(viewer.grant) && viewer.lastDisplayed != 0
                && SystemClock.elapsedRealtime() - viewer.lastDisplayed < COMPAT_DISPLAY_GRACE_MS;
    }

    /**
     * Called from the viewer's RemoteTouch callback; the events of a viewer that has been replaced
     * are refused.
     */
    private boolean compatibleTouch(CompatibleViewer viewer, int action, int x, int y) {
        if (viewer != compatible) return false;
        if (viewer.source instanceof LoopbackSession session) {
            return session.remoteTouch(action, x, y);
        }
        if (viewer.source != null && viewer.source == synthetic) {
            syntheticTouches++;
            if (action == SingleTouch.UP) syntheticReleases++;
            testX = x / (double) Math.max(1, width);
            testY = y / (double) Math.max(1, height);
            return true;
        }
        return false;
    }

    /**
     * Releases any held touch, ends the audio lease so local output is unmuted, and returns
     * control to a session source before unpublishing the viewer. Its decoder is closed last.
     */
    private synchronized void closeCompatible() {
        CompatibleViewer old = compatible;
        if (old == null) return;
        old.touch.release();
        closeCompatibleAudio(old);
        if (old.source instanceof LoopbackSession session) {
            session.remoteControl(false);
        }
        compatible = null;
        old.decoder.close();
    }

    /**
     * view must be 32 lowercase hex characters. A repeat open with the same grant, view and epoch
     * returns the existing cookie. Otherwise the WebRTC peer is closed and awaited without the
     * monitor, everything is checked again, and the new viewer is seeded with the buffered units
     * so a JPEG can be produced before the next key frame.
     */
    private ProjectionHttp.Response openCompatible(String grant,
                                                   org.json.JSONObject body) throws Exception {
        String view = body.optString("view");
        long requestedEpoch = body.optLong("epoch", -1);
        if (!view.matches("[a-f0-9]{32}")) return fail(400, "无效的浏览器页面");
        // The old peer is closed and awaited outside the service lock; the
        // target epoch is checked again before the viewer is published.
        synchronized (connectLock) {
            synchronized (this) {
                if (!access.valid(grant) || !enabled()) return fail(403, "本次接入已结束");
                if (!requested || requestedEpoch != epoch || !sourceFresh()) {
                    return fail(409, "等待手机车联画面");
                }
                CompatibleViewer current = compatible;
                if (current != null && current.grant.equals(grant)
                        && current.view.equals(view) && current.sourceEpoch == requestedEpoch) {
                    return ProjectionHttp.Response.json(200, "{}")
                            .imageCookie(current.cookie);
                }
            }
            ProjectionPeer audioBridge = peer;
            if (audioBridge != null) {
                audioBridge.close("viewer selected JPEG compatibility mode");
                audioBridge.awaitClosed();
            }
            synchronized (this) {
                if (!access.valid(grant) || !enabled()) return fail(403, "本次接入已结束");
                // A closed peer that still holds control or audio has not yet released them, so
                // the page is asked to retry rather than stacking two owners.
                if (audioBridge != null && (controlPeer == audioBridge || audioPeer == audioBridge)) {
                    return fail(503, "正在切换浏览器连接，请稍后重试");
                }
                closeCompatible();
                CompatibleViewer viewer;
                synchronized (sourceLock) {
                    Object source = sourceIdentity;
                    if (!requested || requestedEpoch != epoch || source == null || !sourceFresh()) {
                        return fail(409, "等待手机车联画面");
                    }
                    viewer = new CompatibleViewer(grant, view, requestedEpoch, source,
                            body.optInt("edge", ProjectionJpeg.DEFAULT_EDGE));
                    for (var item : recentGop) {
                        viewer.decoder.offer(item.au, item.sps, item.pps,
                                item.width, item.height, item.key);
                    }
                    compatible = viewer;
                }
                if (viewer.source instanceof LoopbackSession session) {
                    session.remoteControl(true);
                }
                app.logs.add("BROWSER_COMPAT", "JPEG viewer connected");
                return ProjectionHttp.Response.json(200, "{}").imageCookie(viewer.cookie);
            }
        }
    }

    /**
     * Besides the grant and network checks, the carmode_image cookie must match in constant time
     * and the path must carry the viewer's epoch; for epoch 7 that is "/compat/frame?epoch=7&". No
     * frame yet, or stale video, gives 204 with an empty body.
     */
    private synchronized ProjectionHttp.Response compatibleFrame(ProjectionHttp.Request request) {
        CompatibleViewer viewer = compatible;
        if (viewer == null || !access.valid(viewer.grant) || networkBinding == null
                || !networkBinding.accepts(request.localAddress)
                || networkBinding.awaitingRoute()) {
            return fail(403, "本次兼容画面接入已结束");
        }
        String cookie = request.headers.getOrDefault("cookie", "");
        boolean matches = false;
        for (String part : cookie.split(";")) {
            String item = part.trim();
            if (item.startsWith("carmode_image=")
                    && equal(item.substring("carmode_image=".length()), viewer.cookie)) {
                matches = true;
                break;
            }
        }
        if (!matches) return fail(403, "本次兼容画面接入已结束");
        String prefix = "/compat/frame?epoch=" + viewer.sourceEpoch + "&";
        if (viewer.sourceEpoch != epoch || !request.path.startsWith(prefix)) {
            return fail(409, "画面已切换");
        }
        viewer.lastRequest = SystemClock.elapsedRealtime();
        byte[] frame = viewer.decoder.recentFrame();
        var response = frame == null || !sourceFresh()
                ? new ProjectionHttp.Response(204, "image/jpeg", new byte[0])
                : new ProjectionHttp.Response(200, "image/jpeg", frame);
        return response.keepAlive();
    }

    /**
     * Returns the snapshot plus image fields, or imageOpen false when the report is for another
     * viewer or epoch. A hidden page clears lastDisplayed and ends its audio, and any report that
     * is not a current displayed frame releases a held touch. The returned tick is what
     * compatibleGesture later checks.
     */
    private synchronized ProjectionHttp.Response compatibleState(String grant,
                                                                 org.json.JSONObject body) throws Exception {
        if (!access.valid(grant)) return fail(403, "本次接入已结束");
        CompatibleViewer viewer = compatible;
        var result = snapshot();
        if (viewer == null || !viewer.grant.equals(grant)
                || !viewer.view.equals(body.optString("view"))
                || viewer.sourceEpoch != epoch) {
            return ProjectionHttp.Response.json(200, result.put("imageOpen", false).toString());
        }
        long now = SystemClock.elapsedRealtime();
        boolean ready = viewer.decoder.recentFrame() != null;
        if (body.optLong("epoch", -1) != epoch || !body.optBoolean("visible", true)
                || !body.optBoolean("displayed") || !ready || !sourceFresh()) {
            if (!body.optBoolean("visible", true)) {
                viewer.lastDisplayed = 0;
                closeCompatibleAudio(viewer);
            }
            viewer.touch.release();
        } else {
            viewer.lastDisplayed = now;
            if (body.optBoolean("holding")) viewer.touch.heartbeat(now);
            if (!viewer.displayedLogged) {
                viewer.displayedLogged = true;
                app.logs.add("BROWSER_COMPAT", "车机浏览器已显示 JPEG 首帧");
            }
        }
        return ProjectionHttp.Response.json(200, result.put("imageOpen", true)
                .put("tick", now).put("imageReady", ready)
                .put("imageError", viewer.decoder.error)
                .put("compatAudioOwns", viewer.audio != null && viewer.audio.owns)
                .toString()).keepAlive();
    }

    /**
     * tick must come from an earlier state response and be at most 1,800 ms old; with now at
     * 10,000, a tick of 8,500 passes, while 8,100 or 11,000 releases the touch and fails. Geometry
     * is refreshed before each event, and touch is enabled only while a frame is displayed.
     */
    private synchronized ProjectionHttp.Response compatibleGesture(String grant,
                                                                   org.json.JSONObject body) throws Exception {
        CompatibleViewer viewer = compatible;
        if (viewer == null || !access.valid(grant) || !viewer.grant.equals(grant)
                || !viewer.view.equals(body.optString("view"))) {
            return fail(409, "兼容模式连接已变更");
        }
        long now = SystemClock.elapsedRealtime();
        long tick = body.optLong("tick", -1);
        if (tick < 0 || tick > now || now - tick > 1_800) {
            viewer.touch.release();
            return fail(409, "触控已超时");
        }
        viewer.touch.geometry(epoch, touchWidth(), touchHeight(),
                compatibleDisplayed(viewer) && viewer.decoder.recentFrame() != null);
        boolean accepted = viewer.touch.event(body.optLong("epoch", -1),
                body.optLong("seq", -1), body.optString("action"),
                body.optDouble("x", Double.NaN), body.optDouble("y", Double.NaN), now);
        return ProjectionHttp.Response.json(200, new org.json.JSONObject()
                .put("accepted", accepted).toString()).keepAlive();
    }

    /**
     * Local output is unmuted only if the stream had taken ownership. owns is set only in
     * compatibleAudio after checking that the source is a LoopbackSession.
     */
    private void closeCompatibleAudio(CompatibleViewer viewer) {
        CompatibleAudio audio = viewer.audio;
        viewer.audio = null;
        if (audio == null || !audio.owns) return;
        ((LoopbackSession) viewer.source).audio.remoteMuted(false);
        app.logs.add("BROWSER_COMPAT", "browser audio lease ended; local output restored");
    }

    /**
     * The audioRun token orders requests: with audioRun 3, token 2 is refused, 3 continues and 4
     * closes the old stream and primes a new one with the known INIT and PAUSE state. An inactive
     * request records its token, so an older active request cannot reopen the stream.
     */
    private synchronized ProjectionHttp.Response compatibleAudio(String grant,
                                                                 org.json.JSONObject body) {
        CompatibleViewer viewer = compatible;
        if (viewer == null || !access.valid(grant) || !viewer.grant.equals(grant)
                || !viewer.view.equals(body.optString("view"))
                || body.optLong("epoch", -1) != epoch || viewer.sourceEpoch != epoch) {
            return fail(409, "兼容模式连接已变更");
        }
        long token = body.optLong("audioRun", 0);
        if (token <= 0 || token < viewer.audioRun) return fail(409, "车机声音请求已结束");
        if (!body.optBoolean("active")) {
            viewer.audioRun = token;
            closeCompatibleAudio(viewer);
            return ProjectionHttp.Response.json(200, "{}");
        }
        // Audio is offered only while the viewer displays a picture from the app's current, open
        // session.
        if (!compatibleDisplayed(viewer)
                || !(viewer.source instanceof LoopbackSession session)
                || app.session != viewer.source || session.isClosing()) {
            return fail(409, "请等车机显示画面后再播放声音");
        }
        long now = SystemClock.elapsedRealtime();
        if (token > viewer.audioRun) {
            closeCompatibleAudio(viewer);
            synchronized (sourceLock) {
                if (viewer.source != sourceIdentity || viewer.sourceEpoch != epoch) {
                    return fail(409, "车联画面已切换");
                }
                CompatibleAudio created = new CompatibleAudio(body.optBoolean("buffered"));
                for (int scope = 0; scope < audioFormats.length; scope++) {
                    if (audioFormats[scope] != null) {
                        created.pcm.accept(scope == 1, new AudioProtocol.Event(
                                AudioProtocol.Kind.INIT, audioFormats[scope], null));
                    }
                    if (audioPaused[scope]) created.pcm.accept(
                            scope == 1, new AudioProtocol.Event(
                                    AudioProtocol.Kind.PAUSE, null, null));
                }
                viewer.audioRun = token;
                viewer.audio = created;
            }
        }
        CompatibleAudio audio = viewer.audio;
        if (audio == null) return fail(409, "车机声音请求已结束");
        // A pull renews the audio lease.
        audio.lastPull = now;
        int played = body.optInt("played", 0);
        // A played report counts only if it advances, does not pass sent, and the last batch went
        // out within the lease. For example, with sent 5 and a batch 500 ms ago, played 4 is
        // accepted and, if native audio is recent, local output is muted.
        if (played > audio.played && played <= audio.sent
                && now - audio.lastIssued < COMPAT_AUDIO_LEASE_MS) {
            audio.played = played;
            if (!audio.owns && nativeAudioRecent()) {
                audio.owns = true;
                session.audio.remoteMuted(true);
                app.logs.add("BROWSER_COMPAT", "browser playback confirmed; released local audio output");
            }
        }
        // Pulls at most one batch, passing the session's TTS mute state; null means nothing is
        // queued yet, and 204 is returned.
        byte[] pcm = audio.pcm.readUpTo(session.audio.ttsMuted(), audio.batchFrames);
        if (pcm == null) {
            return new ProjectionHttp.Response(204, "application/octet-stream",
                    new byte[0]).keepAlive();
        }
        audio.lastIssued = now;
        // Each packet is a 4-byte little-endian sequence number followed by PCM; the first packet
        // carries 1, and played reports refer to these numbers.
        byte[] packet = java.nio.ByteBuffer.allocate(pcm.length + 4)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(++audio.sent)
                .put(pcm).array();
        return new ProjectionHttp.Response(200, "application/octet-stream", packet).keepAlive();
    }

    /**
     * A missing or negative value becomes -1; a larger one is capped, so 5,000,000 with a maximum
     * of 1,000,000 gives 1,000,000.
     */
    private static long counter(org.json.JSONObject body, String name, int maximum) {
        long value = body.optLong(name, -1);
        return value < 0 ? -1 : Math.min(maximum, value);
    }

    /**
     * The peer must still be current and authorized under the grant that created it. For
     * video_flow only the three known methods and capped counters enter the message, and
     * presentation is reported only for the compositor method, else unknown. Logging happens only
     * when the peer admits the event at this time.
     */
    private synchronized ProjectionHttp.Response mediaDiagnostic(ProjectionPeer next, String grant,
                                                  org.json.JSONObject body) {
        if (!authorized(next) || next.closed() || !access.valid(grant)
                || !grant.equals(peerGrant)) return fail(409, "浏览器连接已变更");
        String event = body.optString("event");
        if (!MEDIA_EVENTS.contains(event)) return fail(400, "无效的媒体状态");
        String message = "event=" + event;
        if (event.equals("video_flow")) {
            // Only known methods and capped counters enter the diagnostic string.
            String method = body.optString("method");
            if (!java.util.List.of("compositor", "decoder", "media_time").contains(method)) {
                return fail(400, "无效的画面状态");
            }
            message += " packetDelta=" + counter(body, "packets", 1_000_000)
                    + " decodedDelta=" + counter(body, "decoded", 1_000_000)
                    + " presentationObserved=" + (method.equals("compositor")
                    ? body.optBoolean("presented") : "unknown")
                    + " playbackProgress=" + body.optBoolean("presented")
                    + " presentationMethod=" + method
                    + " visible=" + body.optBoolean("visible")
                    + " windowMs=" + counter(body, "windowMs", 600_000);
        }
        if (next.admitMediaDiagnostic(event, SystemClock.elapsedRealtime())) {
            // Flow and stats events are not recorded as faults.
            if (!event.equals("video_flow") && !event.equals("stats_unavailable")
                    && next.sourceIdentity instanceof LoopbackSession session
                    && session.connectionTrace != null) {
                app.logs.fault(session.connectionTrace, "WEBRTC_" + event);
            }
            peerDiagnostic(next, event.startsWith("sdp_")
                    || event.equals("video_format_rejected")
                    ? "NEGOTIATION_FAILED" : "MEDIA", message);
        }
        return ProjectionHttp.Response.json(200, "{}");
    }

    /**
     * GET serves the frame endpoint or a fixed list of bundled page files; every other method
     * except POST gets 405. POST bodies must be JSON. Page status and claim need no credential,
     * every other path passes checkBrowserAccess, and the peer endpoints at the end also need the
     * current peer id.
     */
    private ProjectionHttp.Response request(ProjectionHttp.Request request) throws Exception {
        if (request.method.equals("GET")) {
            if (request.path.startsWith("/compat/frame?")) return compatibleFrame(request);
            String name = switch (request.path) {
                case "/" -> "index.html";
                case "/startup.js" -> "startup.js";
                case "/projection.js" -> "projection.js";
                case "/projection.css" -> "projection.css";
                case "/menu.js" -> "menu.js";
                case "/menu.css" -> "menu.css";
                case "/compat" -> "compat.html";
                case "/compat.js" -> "compat.js";
                case "/compat.css" -> "compat.css";
                default -> null;
            };
            if (name == null) return fail(404, "页面不存在");
            if (name.equals("index.html")) pageDiagnostic("page_requested");
            if (name.equals("compat.html")) pageDiagnostic("compat_page_requested");
            try (var input = app.getAssets().open("projection/" + name);
                 var output = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                // The loop ends when read returns -1 at end of stream.
                for (int read; (read = input.read(buffer)) > 0;) output.write(buffer, 0, read);
                return new ProjectionHttp.Response(200, name.endsWith("js") ? "text/javascript; charset=utf-8" : name.endsWith("css") ? "text/css; charset=utf-8" : "text/html; charset=utf-8", output.toByteArray());
            }
        }
        if (!request.method.equals("POST")) return fail(405, "请求方法不支持");
        org.json.JSONObject body;
        try { body = new org.json.JSONObject(request.text()); } catch (Exception error) { return fail(400, "请求格式不正确"); }
        if (request.path.equals("/page-status") || request.path.equals("/compat/page-status")) {
            String stage = body.optString("stage");
            if (!java.util.Arrays.asList("script_ready", "script_failed",
                    "browser_unsupported", "compat_fallback").contains(stage)) {
                return fail(400, "无效的页面状态");
            }
            pageDiagnostic(stage);
            return ProjectionHttp.Response.json(200, "{}");
        }
        // A second browser is refused with 423 while one is authorized. access.claim signals a
        // malformed request with IllegalArgumentException and over-frequent claims with
        // IllegalStateException, mapped to 400 and 429. The new binding is stored only after the
        // claim succeeds.
        if (request.path.equals("/access/claim") || request.path.equals("/compat/claim")) synchronized (this) {
            if (!enabled() || !app.settings.browser()) return fail(403, "手机已关闭浏览器接入");
            if (access.authorized()) return fail(423, "正在其他浏览器投屏，请在手机更换接收浏览器");
            try {
                BrowserNetworkBinding next = new BrowserNetworkBinding(request.localAddress,
                        port(), addressRoutes());
                String id = access.claim(request.remoteAddress,
                        body.optString("client"),
                        browserLabel(request.headers.getOrDefault("user-agent", "")));
                networkBinding = next;
                app.logs.add("WEBRTC_BROWSER_JOINED", "车机网页已接入手机");
                return ProjectionHttp.Response.json(200, new org.json.JSONObject().put("token", id).toString());
            } catch (IllegalArgumentException error) {
                return fail(400, "请求格式不正确");
            } catch (IllegalStateException error) {
                return fail(429, "接入过于频繁，请稍后手动重试");
            }
        }

        // Every other request carries the browser credential as a bearer token.
        String authorization = request.headers.getOrDefault("authorization", "");
        // Seven is the length of "Bearer "; a missing or different scheme leaves an empty grant,
        // which checkBrowserAccess rejects.
        String grant = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        ProjectionHttp.Response unavailable = checkBrowserAccess(grant, request.localAddress);
        if (unavailable != null) return unavailable;
        if (request.path.equals("/sound")) return fail(409, "请刷新浏览器后在菜单中切换声音");
        if (request.path.equals("/state")) return ProjectionHttp.Response.json(200, snapshot().toString());
        if (request.path.equals("/compat/state")) return compatibleState(grant, body);
        if (request.path.equals("/compat/open")) return openCompatible(grant, body);
        if (request.path.equals("/compat/touch")) return compatibleGesture(grant, body);
        if (request.path.equals("/compat/audio")) return compatibleAudio(grant, body);
        if (request.path.equals("/start") || request.path.equals("/compat/start")) {
            if (!startFromBrowser(grant)) return fail(403, "本次接入已结束");
            return ProjectionHttp.Response.json(200, snapshot().toString());
        }
        // Same teardown as replaceBrowser, but started by the browser with a valid credential and
        // without changing the phone status text.
        if (request.path.equals("/disconnect") || request.path.equals("/compat/disconnect")) synchronized (this) {
            if (!access.valid(grant)) return fail(403, "授权已失效");
            networkBinding = null;
            access.revoke();
            closeCompatible();
            stopVoice();
            ProjectionPeer current = peer;
            if (current != null) current.close("viewer disconnected");
            synchronized (sourceLock) { sourceLock.notifyAll(); }
            return ProjectionHttp.Response.json(200, "{}");
        }
        // connectLock keeps offers and compatible opens from interleaving. generation is captured
        // before waiting up to 18 s for SPS; frames, source changes, stop and disconnect all
        // notify sourceLock, so the wait ends early on success or cancellation.
        if (request.path.equals("/offer")) {
            synchronized (connectLock) {
            long generation = runGeneration;
            if (!requested) return fail(409, "请先点击开始投屏");
            // An open peer must close before a new offer is accepted.
            ProjectionPeer open = peer;
            if (open != null && !open.closed()) return fail(423, "当前页面仍在连接，请稍后重试");
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(18);
            synchronized (sourceLock) {
                while (enabled() && requested && generation == runGeneration
                        && access.valid(grant) && sps == null && System.nanoTime() < deadline) {
                    TimeUnit.NANOSECONDS.timedWait(sourceLock, Math.max(1, deadline - System.nanoTime()));
                }
            }
            if (!enabled() || !requested || generation != runGeneration
                    || !access.valid(grant)) return fail(403, "手机已结束本次投屏");
            byte[] nextSps; byte[] nextPps; Object identity; long eventEpoch;
            // Parameters, identity and epoch are read together so the peer is built from one
            // consistent source state.
            synchronized (sourceLock) { nextSps = sps; nextPps = pps; identity = sourceIdentity; eventEpoch = epoch; }
            if (nextSps == null || nextPps == null) return fail(409, "还没有收到画面，请先在手机连接车联，并完成原厂确认");
            synchronized (this) {
                if (!access.valid(grant)) return fail(403, "本次接入已结束");
                closeCompatible();
            }
            ProjectionPeer old = peer;
            if (old != null) {
                // Wait for the old peer to close before the new one takes over.
                old.close("authorized viewer reconnect");
                old.awaitClosed();
            }
            error = "";
            try {
                ProjectionPeer next = new ProjectionPeer(this, identity, eventEpoch, nextSps, nextPps);
                // The peer and its grant are published before the recheck, so a source change that
                // came in meanwhile is caught and the new peer closed. The replayed INIT and PAUSE
                // events then give it the current audio state.
                synchronized (sourceLock) {
                    peerGrant = grant;
                    peer = next;
                    if (!enabled() || !requested || generation != runGeneration
                            || !access.valid(grant) || identity != sourceIdentity
                            || eventEpoch != epoch) {
                        next.close();
                        throw new IllegalStateException("画面来源已切换，请重新连接");
                    }
                    for (int scope = 0; scope < 2; scope++) {
                        if (audioFormats[scope] != null) {
                            next.audio(scope == 1, new AudioProtocol.Event(
                                    AudioProtocol.Kind.INIT, audioFormats[scope], null));
                        }
                        if (audioPaused[scope]) next.audio(
                                scope == 1, new AudioProtocol.Event(
                                        AudioProtocol.Kind.PAUSE, null, null));
                    }
                }
                if (!prepareBrowserSound(next)) throw new IllegalStateException("连接已取消");
                next.activate();
                String sdp = next.offer();
                // Access may be revoked or the peer closed while the offer is created, so both are
                // checked again before the SDP is returned.
                if (!enabled() || !access.valid(grant) || next.closed()) {
                    throw new IllegalStateException("连接已取消");
                }
                return ProjectionHttp.Response.json(200, new org.json.JSONObject().put("peer", next.id).put("sdp", sdp).toString());
            } catch (Exception | LinkageError error) {
                // LinkageError covers native library load failures.
                var next = peer;
                if (next != null) next.close();
                error("连接创建失败：" + error.getClass().getSimpleName() + " " + error.getMessage());
                return fail(503, "WebRTC 连接创建失败，请查看手机状态");
            }
            }
        }
        var current = peer;
        // Requests naming any peer but the current one are rejected, so a stale page cannot act on
        // a new connection.
        if (current == null || !current.id.equals(body.optString("peer"))) return fail(409, "连接已过期，请重新连接");
        if (request.path.equals("/media-status")) return mediaDiagnostic(current, grant, body);
        if (request.path.equals("/answer")) {
            // A rejected answer closes the peer, and the page must send a new offer.
            try { current.answer(body.getString("sdp")); } catch (Exception error) {
                peerDiagnostic(current, "NEGOTIATION_FAILED", "event=phone_answer_rejected");
                current.close();
                return fail(400, "浏览器的视频协商失败");
            }
            return ProjectionHttp.Response.json(200, "{}");
        }
        if (request.path.equals("/release")) {
            // A release may carry a final media event, which is logged first under the usual
            // checks.
            if (!body.isNull("event")) mediaDiagnostic(current, grant, body);
            current.close("viewer page released");
            return ProjectionHttp.Response.json(200, "{}");
        }
        return fail(404, "接口不存在");
    }

    /**
     * Order matters for user agents that name several products: Edge strings also contain Chrome/
     * and Safari/, and iPhone strings also contain Mac, so the more specific tokens are tested
     * first.
     */
    private static String browserLabel(String value) {
        String system = value.contains("Android") ? "Android" : value.contains("iPhone") || value.contains("iPad") ? "iOS" : value.contains("Windows") ? "Windows" : value.contains("Mac") ? "Mac" : "未知设备";
        String browser = value.contains("Edg/") ? "Edge" : value.contains("Chrome/") ? "Chromium" : value.contains("Firefox/") ? "Firefox" : value.contains("Safari/") ? "Safari" : "浏览器";
        return system + " · " + browser + "（浏览器自报，非身份保证）";
    }

    /**
     * Error bodies have the form {"error": message}; the JSON exception the API declares is
     * rethrown unchecked.
     */
    private static ProjectionHttp.Response fail(int status, String message) {
        try { return ProjectionHttp.Response.json(status, new org.json.JSONObject().put("error", message).toString()); }
        catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    private static boolean equal(String a, String b) {
        // Constant-time comparison of the byte contents.
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8),
                b.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Produces two lowercase hex digits per byte; for example, the byte -1 becomes "ff".
     */
    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        for (byte item : value) builder.append(String.format(java.util.Locale.ROOT, "%02x", item & 0xff));
        return builder.toString();
    }

    public List<String> addresses() { return ProjectionAddresses.urls(addressDetails()); }

    public List<ProjectionAddresses.Entry> addressDetails() {
        return ProjectionAddresses.distinctUrls(addressRoutes());
    }

    /**
     * The first pass classifies each interface through ConnectivityManager and maps the IPv4
     * addresses of Wi-Fi and Ethernet networks to network handles under "interface/address". The
     * second pass lists every up, non-loopback IPv4 address as a candidate per matching handle. An
     * exception in either pass is swallowed, leaving what was gathered so far.
     */
    private List<ProjectionAddresses.Entry> addressRoutes() {
        Map<String, ProjectionAddresses.Kind> transports = new HashMap<>();
        Map<String, Set<Long>> networksByAddress = new HashMap<>();
        try {
            var manager = app.getSystemService(ConnectivityManager.class);
            if (manager != null) for (var network : manager.getAllNetworks()) {
                var links = manager.getLinkProperties(network);
                var capabilities = manager.getNetworkCapabilities(network);
                if (links == null || capabilities == null || links.getInterfaceName() == null) continue;
                String name = links.getInterfaceName();
                ProjectionAddresses.Kind kind = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                ? ProjectionAddresses.Kind.BLOCKED
                                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                ? ProjectionAddresses.Kind.WIFI
                                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                                ? ProjectionAddresses.Kind.ETHERNET : null;
                // A BLOCKED mark is never overwritten: if a cellular network and a Wi-Fi network
                // share an interface name, the interface stays blocked whatever order they come
                // in.
                if (kind != null && transports.get(name) != ProjectionAddresses.Kind.BLOCKED) transports.put(name, kind);
                if (kind != ProjectionAddresses.Kind.WIFI
                        && kind != ProjectionAddresses.Kind.ETHERNET) continue;
                for (var address : links.getLinkAddresses()) {
                    var encoded = address.getAddress();
                    if (encoded instanceof java.net.Inet4Address) networksByAddress.computeIfAbsent(
                            name + "/" + encoded.getHostAddress(), unused -> new HashSet<>())
                            .add(network.getNetworkHandle());
                }
            }
        } catch (RuntimeException ignored) {}
        List<ProjectionAddresses.Candidate> candidates = new ArrayList<>();
        try {
            for (var item : Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                if (!item.isUp() || item.isLoopback()) continue;
                for (var address : Collections.list(item.getInetAddresses())) {
                    if (!(address instanceof java.net.Inet4Address)) continue;
                    Set<Long> networks = networksByAddress.get(item.getName() + "/"
                            + address.getHostAddress());
                    // Addresses without a matching network get handle 0.
                    if (networks == null) candidates.add(new ProjectionAddresses.Candidate(
                            item.getName(), address, item.getIndex(), 0));
                    else for (long network : networks) candidates.add(
                            new ProjectionAddresses.Candidate(item.getName(), address,
                                    item.getIndex(), network));
                }
            }
        } catch (Exception ignored) {}
        return ProjectionAddresses.routes(candidates, transports, port());
    }
}
