/*
 * Runs one local streaming session against a source app that listens on loopback ports, from
 * bootstrap through teardown. The constructor picks the output route (the carPlayOutput setting,
 * the easyConn output, or the local projection and decoder) and at most one source bootstrap;
 * start() runs connectSource on the io pool. connectSource prepares the source, polls the CMD
 * port, opens the other channels, starts the handshake, then spawns one read loop per socket plus
 * a watchdog loop. Readers pass CMD frames to the handshake, decrypted video to AvcStream and
 * audio to playback. Touch from three owners is serialized on the session monitor, and every
 * failure funnels through fail() into close(), whose background thread performs ordered cleanup.
 */
package dev.carmode.carplusprobe;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;

import io.github.lantevik.cardeck.input.CarPlayTouchTarget;
import io.github.lantevik.cardeck.video.CarPlaySourceRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** Owns the user-requested local session until cancellation or terminal error. */
public final class LoopbackSession implements CarPlayTouchTarget {
    /**
     * Callbacks to the hosting UI, invoked from pool, reader and close threads rather than a
     * single thread; terminal is called at most once, as the last step of the close thread.
     */
    public interface Events {
        void log(String tag, String detail);
        /** Terminal faults share the visible status path. */
        default void fault(String code, String detail) { log(code, detail); }
        void terminal(String reason);
        void videoSize(int width, int height);
        void format(int width, int height, int fps);
    }

    /**
     * active starts true and is cleared only by the close thread after the touch release window;
     * closing is true from the start of close until cleanup is nearly finished and is then reset,
     * so isClosing() checks both flags.
     */
    private final AtomicBoolean active = new AtomicBoolean(true), closing = new AtomicBoolean();
    /** Set once the source bootstrap's prepare step has completed. */
    private volatile boolean sourcePrepared;
    /**
     * One socket per channel. Each socket is inserted before it connects so close() can find and
     * close a socket whose connect is still in flight.
     */
    private final ConcurrentHashMap<Protocol.Channel, Socket> sockets = new ConcurrentHashMap<>();
    /**
     * Runs connectSource, the per-channel readers, the watchdog loop, decoder switches, output
     * signals and microphone writes; after close() calls shutdownNow, execute and submit throw
     * RejectedExecutionException, which each call site handles.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();
    /**
     * Serializes CMD writes from the handshake sink so that two encoded frames never interleave on
     * the socket.
     */
    private final Object writeLock = new Object();
    /**
     * Set by the handshake sink only when carPlayOutput is off; takeReceiverHomeRequest clears it
     * with getAndSet, so each request is consumed once.
     */
    private final AtomicBoolean receiverHomeRequested = new AtomicBoolean();
    public final AtomicLong touchPackets = new AtomicLong(), videoUnits = new AtomicLong();
    public volatile int negotiatedFps;
    /** Separates advertised Honor size from durable video dimensions for touch mapping. */
    private volatile int negotiatedWidth, negotiatedHeight;
    /**
     * Bumped on every decoded size change, decoder switch request and surface change, so readers
     * of the counter can tell frames from different video configurations apart.
     */
    public final AtomicLong videoEpoch = new AtomicLong();
    /** Logs the first MEDIA payload separately; its contents and metadata remain redacted. */
    public final AtomicBoolean audioTunnelDetected = new AtomicBoolean();
    /**
     * Fed by every received packet in read() and polled every 500 ms by the watchdog loop started
     * in connectSource.
     */
    private final StreamWatchdog watchdog = new StreamWatchdog();
    /**
     * Allows only one pending decoder switch and keeps outputReady() false while a switch is in
     * flight.
     */
    private final AtomicBoolean decoderSwitching = new AtomicBoolean();
    public final AtomicLong videoPackets = new AtomicLong(), videoBytes = new AtomicLong(), peerEof = new AtomicLong();
    private final Events events;
    public final SourceProfile source;
    private final Context context;
    /**
     * Read once from settings; when true, video goes to application.carPlay and carPlayAudio is
     * created.
     */
    private final boolean carPlayOutput;
    /** Set only when the EasyConn output is enabled in settings. */
    final EasyConnOutput easyConn;
    /** Samsung-only launch handoff before the handshake. */
    private final SamsungSourceLaunch samsungLaunch;
    private final VoiceCapture voice;
    private final VivoBootstrap vivo;
    private final XiaomiBootstrap xiaomi;
    private final HonorBootstrap honor;
    /**
     * For the HONOR source these act as the touch coordinate space until format() stores a
     * negotiated size.
     */
    public final int requestWidth, requestHeight;
    /**
     * Zero until the first SPS reaches the AvcStream callback; outputReady() stays false while
     * either is zero.
     */
    private volatile int videoWidth, videoHeight;
    /** Rechecked once the source ports connect. */
    private volatile AudioProfile audioProfile;
    public final AudioPlayback audio;
    /** This session's connection trace, set once by ProbeApplication after construction. */
    volatile ConnectionTrace connectionTrace;
    /** Non-null only for CarPlay output. */
    final CarPlayAudioSource carPlayAudio;
    /**
     * Replaced only inside decoderMode's pool task under the session monitor; volatile so the
     * video reader thread always offers frames to the current instance.
     */
    private volatile VideoOutput decoder;
    private volatile Surface surface;
    /**
     * remoteControl gates browser touch; remoteOutput counts as an available output; streaming
     * becomes true when the handshake logs HANDSHAKE_COMPLETE and false during close;
     * previewFailed disables the local preview on routed outputs.
     */
    private volatile boolean remoteControl, remoteOutput, streaming, previewFailed;
    /** True once the CMD port has connected. */
    private volatile boolean cmdConnected;
    /**
     * Written only by the VIDEO reader thread, so it needs no synchronization.
     */
    private long lastVideoLog;
    private final AvcStream avc;
    private final Handshake handshake;
    private final TouchSender touchSender;
    /**
     * The open gesture of each touch owner, holding the packet state left after the last queued
     * edge; null means no gesture is open. The guards in touch, remoteTouch and carPlayTouch keep
     * at most one of the three non-null at a time.
     */
    private TouchPacket localTouch, browserTouch, carPlayTouch;

    /**
     * Builds every collaborator but performs no network I/O; nothing connects until start() is
     * called.
     */
    public LoopbackSession(
            Context context,
            Events events,
            SourceProfile source,
            AudioProfile audioProfile,
            int requestedVideoWidth,
            int requestedVideoHeight
    ) {
        this.events = events;
        this.source = source;
        this.context = context.getApplicationContext();
        // The application context must be a ProbeApplication; any other application class makes
        // this cast throw.
        ProbeApplication application = (ProbeApplication) this.context;
        carPlayOutput = application.settings.carPlay();
        easyConn = application.settings.easyConn()
                ? new EasyConnOutput(this.context, this, events, this::fail) : null;
        // The SAMSUNG launch receives a readiness check: the CarPlay route asks whether
        // application.carPlay has an active screen for this session, the easyConn route uses
        // easyConn.getReady, and with neither route the check is null.
        samsungLaunch = source == SourceProfile.SAMSUNG
                ? new SamsungSourceLaunch(
                        carPlayOutput
                                ? () -> application.carPlay.hasActiveScreen(this)
                                : easyConn == null ? null : easyConn::getReady)
                : null;
        voice = new VoiceCapture(this.context, this);
        // Each bootstrap receives a liveness check (active and not closing) so that its waits end
        // as soon as the session is cancelled.
        vivo = source == SourceProfile.VIVO
                ? new VivoBootstrap(this.context, events::log,
                        () -> active.get() && !closing.get())
                : null;
        xiaomi = source == SourceProfile.XIAOMI
                ? new XiaomiBootstrap(this.context, events::log,
                        () -> active.get() && !closing.get(),
                        application.xiaomiRecentlyClosed())
                : null;
        honor = source == SourceProfile.HONOR
                ? new HonorBootstrap(this.context, events::log,
                () -> active.get() && !closing.get(),
                application.settings.automatic())
                : null;
        requestWidth = requestedVideoWidth;
        requestHeight = requestedVideoHeight;
        this.audioProfile = audioProfile;
        audio = new AudioPlayback(context, source, events::log);
        carPlayAudio = carPlayOutput
                ? new CarPlayAudioSource(audio::carPlayMuted, audio::ttsMuted) : null;
        // Mode 1 selects Media3Decoder and any other value selects VideoDecoder, as createOutput
        // shows.
        decoder = createOutput(application.settings.decoder());
        // Runs on the VIDEO reader thread once per access unit produced from authorized, decrypted
        // video.
        avc = new AvcStream((au, sps, pps, width, height, key) -> {
            videoUnits.incrementAndGet();
            // The size check runs without the lock, but the update happens under the monitor
            // together with releasing any open carPlay gesture, whose coordinates referred to the
            // old size. For example, a change from 1280x720 to 1920x1080 releases the gesture,
            // bumps the epoch once and then reports the new size.
            if (width != videoWidth || height != videoHeight) {
                synchronized (this) {
                    releaseCarPlayTouch();
                    videoEpoch.incrementAndGet();
                    videoWidth = width;
                    videoHeight = height;
                }
                events.videoSize(width, height);
                events.log("VIDEO_DIMENSIONS", "source=SPS size=" + width + "x" + height);
            }
            // On routed outputs the frame goes to easyConn when present, otherwise to
            // application.carPlay; the local preview decoder receives it only while the surface is
            // valid and the preview has not failed, and a decoder IOException only marks the
            // preview failed.
            if (carPlayOutput || easyConn != null) {
                if (easyConn != null) {
                    easyConn.frame(au, sps, pps, width, height, key);
                } else {
                    application.carPlay.offer(this, au, sps, pps, width, height, key);
                }
                Surface currentSurface = surface;
                if (currentSurface == null || !currentSurface.isValid() || previewFailed) return;
                VideoOutput current = decoder;
                try {
                    current.offer(au, sps, pps, width, height, key);
                } catch (IOException exception) {
                    decoderFailed(current, exception.toString());
                }
                return;
            }
            // Local route: the projection gets the frame first, then the decoder; decoder
            // exceptions are not caught here.
            application.projection.frame(this, au, sps, pps, width, height, key);
            decoder.offer(au, sps, pps, width, height, key);
        });
        handshake = new Handshake(
                new Handshake.Sink() {
                    // Every handshake command goes through write(), so it shares writeLock and the
                    // cancellation check.
                    @Override public void send(int id, byte[] body) throws IOException {
                        write(id, body);
                    }

                    @Override public void receiverHome() {
                        // Requests that arrive while closing are dropped so no new home request
                        // outlives the session.
                        if (isClosing()) return;
                        if (carPlayOutput) application.carPlay.requestReceiverHome(LoopbackSession.this);
                        else receiverHomeRequested.set(true);
                    }

                    @Override public void microphoneRequest(boolean preparation) {
                        // Reads the current profile, which connectSource may have replaced during
                        // its recheck after the ports connected.
                        if (LoopbackSession.this.audioProfile.microphoneSupported())
                            voice.request(preparation);
                        else events.log("MIC_UNAVAILABLE",
                                "unverified component version; playback compatibility does not establish microphone format or readiness");
                    }

                    @Override public void microphoneEnd() {
                        voice.stop("PEER_END");
                    }

                    @Override
                    public void log(String tag, String detail) {
                        // The literal HANDSHAKE_COMPLETE tag is the only signal that starts the
                        // video watchdog and sets streaming, so renaming the tag in Handshake
                        // would leave the session never streaming.
                        if (tag.equals("HANDSHAKE_COMPLETE")) {
                            watchdog.startVideo(SystemClock.elapsedRealtime());
                            streaming = true;
                            if (easyConn != null) easyConn.sourceStarted();
                        }
                        events.log(tag, detail);
                    }

                    @Override
                    public int[] requestVideo(int requestedWidth, int requestedHeight) {
                        // easyConn dictates the size itself; the CarPlay route returns width,
                        // height and fps from application.carPlay; otherwise the interface default
                        // applies.
                        if (easyConn != null) return easyConn.sourceRequest();
                        if (!carPlayOutput) return Handshake.Sink.super.requestVideo(requestedWidth, requestedHeight);
                        CarPlaySourceRequest accepted = application.carPlay.sourceRequest(LoopbackSession.this);
                        return new int[] {accepted.getWidth(), accepted.getHeight(), accepted.getFps()};
                    }

                    @Override public void format(int width, int height, int fps) {
                        // The stored size drives HONOR touch mapping, and the fps caps
                        // requestEasyConnFrameRate.
                        negotiatedWidth = width;
                        negotiatedHeight = height;
                        negotiatedFps = fps;
                        if (carPlayOutput)
                            application.carPlay.sourceFormat(LoopbackSession.this, width, height, fps);
                        events.format(width, height, fps);
                        // XIAOMI and HONOR sessions report themselves prepared to the application
                        // at format negotiation, whereas VIVO reports right after its prepare step
                        // in connectSource.
                        if (xiaomi != null || honor != null) application.nativePrepared(LoopbackSession.this);
                    }
                },
                Integer.toString(Build.VERSION.SDK_INT),
                requestedVideoWidth,
                requestedVideoHeight);
        touchSender = new TouchSender(new TouchSender.Sink() {
            @Override
            public void write(int eventType, int coordinateX, int coordinateY, String reason) throws IOException {
                write(TouchPacket.single(eventType, coordinateX, coordinateY, reason));
            }

            @Override
            public void write(TouchPacket packet) throws IOException {
                // Touch needs an open TOUCH socket; the body is encrypted by the handshake and
                // framed with a zero timestamp.
                Socket touch = sockets.get(Protocol.Channel.TOUCH);
                if (touch == null || touch.isClosed()) throw new IOException("TOUCH socket unavailable");
                byte[] encrypted = handshake.touch(packet.body());
                touch.getOutputStream().write(Protocol.encode(Protocol.Channel.TOUCH,
                        new Protocol.Frame(packet.id, 0, encrypted)));
                long count = touchPackets.incrementAndGet();
                // Every non-move packet is logged, while moves are logged only when the running
                // count is a multiple of 30, for example counts 30 and 60.
                if (!packet.move() || count % 30 == 0)
                    events.log("TOUCH_TX", Protocol.hex(packet.id) + " action=" + packet.action
                            + " pointers=" + packet.points() + " reason=" + packet.reason
                            + " count=" + count + " coordinates/body redacted");
            }

            @Override public void failed(String reason) {
                // A failure during close is expected as sockets shut down, so it is only logged
                // instead of starting another fail.
                if (!closing.get()) fail("TOUCH_FAILED", reason);
                else events.log("TOUCH_RELEASE_FAILED", reason);
            }
        }, source == SourceProfile.VIVO ? 50 : 0);

    }

    private VideoOutput createOutput(int mode) {
        // The bridge keeps the instance it serves so that decoderFailed can ignore errors from a
        // decoder that has already been replaced; self is assigned right after construction.
        class Bridge implements VideoDecoder.Events {
            VideoOutput self;
            @Override public void log(String tag, String detail) { events.log(tag, detail); }
            @Override public void error(String detail) { decoderFailed(self, detail); }
        }
        Bridge bridge = new Bridge();
        VideoOutput output = mode == 1
                ? new Media3Decoder(context, bridge)
                : new VideoDecoder("CARPLUS", bridge);
        bridge.self = output;
        return output;
    }

    /**
     * Synchronized with decoder switching. Errors from a stale decoder or during close are
     * ignored; on the local route a decoder error ends the session, while on routed outputs it
     * only marks the preview failed once and cancels any local gesture, and the route keeps
     * streaming.
     */
    private synchronized void decoderFailed(VideoOutput failed, String detail) {
        if (failed != decoder || isClosing()) return;
        if (!carPlayOutput && easyConn == null) {
            fail("DECODE_FAILED", detail);
            return;
        }
        if (previewFailed) return;
        previewFailed = true;
        if (localTouch != null) {
            queueTouch(localTouch.cancel("PREVIEW_FAILED"));
            localTouch = null;
        }
        events.log(easyConn == null ? "CARPLAY_PREVIEW_FAILED" : "EASYCONN_PREVIEW_FAILED", detail);
    }

    public boolean previewFailed() { return previewFailed; }

    /** Ignored while a switch is already in progress. */
    public void decoderMode(int requestedMode) {
        // compareAndSet admits one switch at a time. The epoch is bumped immediately; the new
        // decoder is built and attached to the current surface under the monitor, the old one is
        // closed outside it, and the flag is cleared in finally or when the pool rejects the task.
        if (!active.get() || closing.get() || !decoderSwitching.compareAndSet(false, true)) return;
        videoEpoch.incrementAndGet();
        try {
            io.execute(() -> {
                try {
                    VideoOutput old;
                    synchronized (this) {
                        if (isClosing()) return;
                        old = decoder;
                        decoder = createOutput(requestedMode);
                        decoder.surface(surface);
                        previewFailed = false;
                    }
                    old.close();
                    events.log("DECODER_SWITCH", "mode="
                            + (requestedMode == 1 ? "Media3" : "MediaCodec")
                            + "; same authenticated network session; current Surface must render a new IDR");
                } finally {
                    decoderSwitching.set(false);
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            decoderSwitching.set(false);
        }
    }



    void requestEasyConnFrameRate(int requestedFps) throws IOException {
        // Applies only to the easyConn output with the HONOR source on the HONOR_8_8_5_274
        // profile.
        if (easyConn == null || source != SourceProfile.HONOR
                || audioProfile != AudioProfile.HONOR_8_8_5_274 || isClosing()) return;
        // The target is the smallest of 30, the request and the negotiated rate; a request of 60
        // with a negotiated 25 gives 25. Values below 3, including a negotiatedFps still at zero,
        // send nothing.
        int target = Math.min(30, Math.min(requestedFps, negotiatedFps));
        if (target >= 3) handshake.requestStreamFrameRate(target);
    }

    /** Honor maps touches in negotiated (or requested) size; other sources in decoded video size. */
    public int touchWidth() {
        // For non-HONOR sources this is zero until the first SPS, which makes carPlayTouch and the
        // packet checks reject input.
        if (source != SourceProfile.HONOR) return videoWidth;
        return negotiatedWidth > 0 ? negotiatedWidth : requestWidth;
    }

    public int touchHeight() {
        if (source != SourceProfile.HONOR) return videoHeight;
        return negotiatedHeight > 0 ? negotiatedHeight : requestHeight;
    }

    public int negotiatedWidth() { return negotiatedWidth; }

    public int negotiatedHeight() { return negotiatedHeight; }

    public int actualWidth() { return videoWidth; }

    public int actualHeight() { return videoHeight; }

    /** Requires an output consumer plus a rendered SPS/PPS frame, not only handshake completion. */
    public boolean outputReady() {
        // Every condition must hold: the session is live, the preview has not failed, no switch is
        // pending, the handshake has streamed, the decoder reports output, and an SPS size is
        // known.
        return active.get() && !closing.get() && !previewFailed && !decoderSwitching.get() && streaming
                && decoder.outputReady() && videoWidth > 0 && videoHeight > 0;
    }

    public boolean takeReceiverHomeRequest() {
        return receiverHomeRequested.getAndSet(false);
    }

    public synchronized boolean touchReady() {
        // Synchronized so the owner fields are read consistently with the touch methods that
        // change them.
        return browserTouch == null && carPlayTouch == null && outputReady();
    }

    public boolean microphoneActive() {
        return voice.active();
    }

    /** Encrypted TOUCH packet shared by preview and the loopback API. */
    public boolean touch(int eventType, int x, int y, String reason) {
        // Wraps one coordinate pair into a single-pointer packet and applies the same ownership
        // rules as the packet overload.
        return touch(TouchPacket.single(eventType, x, y, reason));
    }

    public synchronized boolean touch(TouchPacket packet) {
        // Rejected while a browser or carPlay gesture is open. A start edge needs no open local
        // gesture and a continuation needs one, so a second start while localTouch is set returns
        // false.
        if (browserTouch != null || carPlayTouch != null
                || packet.start() == (localTouch != null)) return false;
        if (!packet.allowed(active.get() && !closing.get() && streaming, outputReady(),
                touchWidth(), touchHeight())) return false;
        boolean queued = queueTouch(packet);
        // After a queued edge, localTouch keeps the remaining gesture state, or becomes null when
        // the packet ends the gesture.
        if (queued) localTouch = packet.end() ? null : packet.remaining();
        return queued;
    }

    public synchronized void remoteControl(boolean enabled) {
        // Turning remote control off cancels any open browser gesture, using touchSender directly
        // so that a rejected cancel does not end the session.
        if (!enabled && browserTouch != null) {
            touchSender.offer(browserTouch.cancel("REMOTE_RELEASE"));
            browserTouch = null;
        }
        remoteControl = enabled;
    }

    public synchronized boolean remoteTouch(int eventType, int x, int y) {
        TouchPacket packet = TouchPacket.single(eventType, x, y, "BROWSER");
        if (localTouch != null || carPlayTouch != null || packet.start() == (browserTouch != null)) return false;
        // Browser touch is allowed only while both remote control and remote output are on,
        // instead of requiring outputReady().
        if (!packet.allowed(active.get() && !closing.get() && streaming,
                remoteControl && remoteOutput, touchWidth(), touchHeight())) return false;
        boolean queued = touchSender.offer(packet);
        if (queued) browserTouch = packet.end() ? null : packet.remaining();
        return queued;
    }

    /**
     * Needs a routed output and no other open gesture; a down edge needs no open carPlay gesture
     * and an up edge needs one. The source size must equal the current decoded size, so input
     * aimed at an older frame size is dropped; fractions scale into the touch size and are
     * clamped, for example 1.0 of 1280 becomes 1279.
     */
    @Override
    public synchronized boolean carPlayTouch(boolean down, double fractionX, double fractionY,
                                             int sourceWidth, int sourceHeight) {
        if ((!carPlayOutput && easyConn == null) || localTouch != null || browserTouch != null
                || down == (carPlayTouch != null)) return false;
        int outputWidth = touchWidth();
        int outputHeight = touchHeight();
        if (sourceWidth != videoWidth || sourceHeight != videoHeight || outputWidth <= 0 || outputHeight <= 0) return false;
        TouchPacket packet = TouchPacket.single(down ? SingleTouch.DOWN : SingleTouch.UP,
                Math.min(outputWidth - 1, (int) (fractionX * outputWidth)),
                Math.min(outputHeight - 1, (int) (fractionY * outputHeight)),
                easyConn == null ? "CARPLAY" : "EASYCONN");
        if (!packet.allowed(active.get() && !closing.get() && streaming, true, outputWidth, outputHeight))
            return false;
        if (!queueTouch(packet)) return false;
        carPlayTouch = packet.remaining();
        return true;
    }

    @Override
    public synchronized void releaseCarPlayTouch() {
        // Sends a cancel for the held carPlay gesture, then forgets it.
        if (carPlayTouch == null) return;
        queueTouch(carPlayTouch.cancel(easyConn == null ? "CARPLAY_RELEASE" : "EASYCONN_RELEASE"));
        carPlayTouch = null;
    }

    private boolean queueTouch(TouchPacket packet) {
        // If an edge cannot be queued, the gesture could stay open on the peer, so the session is
        // failed on the pool rather than inline; a pool that is already shut down means cleanup is
        // underway.
        boolean queued = touchSender.offer(packet);
        if (!queued && !closing.get()) {
            try {
                io.execute(() -> fail("TOUCH_QUEUE_FAILED",
                        "edge not queued; stopping rather than leaving a gesture active"));
            } catch (java.util.concurrent.RejectedExecutionException alreadyClosing) {
                // The lifecycle has already moved to terminal cleanup.
            }
        }
        return queued;
    }

    private boolean outputAvailable() {
        // Any one of these counts as output: the CarPlay route, an easyConn output that is ready
        // or waiting for the source first, browser output, or a valid local surface.
        Surface currentSurface = surface;
        return carPlayOutput
                || (easyConn != null && (easyConn.getSourceFirst() || easyConn.getReady()))
                || remoteOutput || (currentSurface != null && currentSurface.isValid());
    }

    public void remoteOutput(boolean enabled) {
        // Turning remote output off also revokes remote control, which cancels any open browser
        // gesture.
        if (!enabled) remoteControl(false);
        remoteOutput = enabled;
        signalOutput();
    }
    private void signalOutput() {
        // Tells the handshake about output availability from the pool; a rejection ends the
        // session with the handshake's own code, and an I/O error ends it with OUTPUT_STOP.
        if (!active.get() || io.isShutdown()) return;
        try {
            io.execute(() -> {
                try {
                    handshake.surface(outputAvailable());
                } catch (Handshake.Rejected error) {
                    fail(error.code, error.getMessage());
                } catch (IOException error) {
                    fail("OUTPUT_STOP", error.getMessage());
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // A concurrent terminal close won the shutdown race.
        }
    }

    public synchronized void surface(Surface nextSurface) {
        // The epoch bump and decoder attachment happen under the monitor; if the preview had
        // failed and the new surface is valid, a fresh decoder of the configured mode is created
        // through decoderMode, which clears previewFailed.
        videoEpoch.incrementAndGet();
        surface = nextSurface;
        decoder.surface(nextSurface);
        if (previewFailed && nextSurface != null && nextSurface.isValid())
            decoderMode(((ProbeApplication) context).settings.decoder());
        signalOutput();
    }

    /** Whether the current output is the Media3 decoder. */
    public boolean media3() {
        // Reads the decoder currently in use, which changes after a decoderMode switch.
        return decoder instanceof Media3Decoder;
    }
    public long outputCount() {
        return decoder.outputCount();
    }

    public long renderCount() {
        return decoder.renderCount();
    }

    boolean waitingForEasyConn() {
        // True only on the easyConn route while it is still waiting for its receiver.
        return easyConn != null && easyConn.getWaitingForReceiver();
    }

    /** Only the CarPlay route waits for the Samsung launch. */
    boolean waitingForSamsungCarPlayLaunch() {
        // Reported only on the CarPlay route while the SAMSUNG launch handoff has not been taken.
        return carPlayOutput && samsungLaunch != null && samsungLaunch.isPending();
    }

    public boolean waitingForCmd() {
        // True while CMD has not connected and no easyConn or SAMSUNG launch gate is still holding
        // the session back.
        return active.get() && !cmdConnected && !waitingForEasyConn()
                && (samsungLaunch == null || !samsungLaunch.isPending());
    }

    /** True until the native source bootstrap has finished preparing. */
    public boolean preparingSource() {
        // False for sources without a native bootstrap; for the others it turns true only after
        // prepare() returns in connectSource.
        return (vivo != null || xiaomi != null || honor != null) && !sourcePrepared;
    }

    /** Display-safe source instruction; no child command, component, or user identifier. */
    public String sourceDetail() {
        // Checked in order: fixed SAMSUNG text, then the HONOR or XIAOMI bootstrap text, the VIVO
        // text while preparing, fixed VIVO text after preparation, and generic text otherwise.
        if (source == SourceProfile.SAMSUNG) return "请按三星车联页面的提示完成连接，再返回 CarMode";
        if (honor != null) return honor.detail();
        if (xiaomi != null) return xiaomi.detail();
        if (preparingSource()) return vivo.detail();
        if (source == SourceProfile.VIVO) return "正在等待本机 CarLife 输出并完成验证";
        return "请在 Car+ 中按正常流程连接，然后返回";
    }

    boolean takeSamsungLaunch() {
        // One-shot handoff that is consumed by samsungLaunch.take() and refused once the session
        // is closing.
        return samsungLaunch != null && !isClosing() && samsungLaunch.take();
    }

    public VivoBootstrap.NativeLaunch takeNativeLaunch() {
        // Null without a VIVO bootstrap or once closing, so no launch starts after cancellation.
        return vivo == null || closing.get() ? null : vivo.takeLaunch();
    }

    public boolean waitingForVivo() {
        return vivo != null && !sourcePrepared && !closing.get() && vivo.awaiting();
    }

    public VivoBootstrap.NativeLaunch vivoGuide() throws Exception {
        return vivo == null ? null : vivo.guide();
    }

    public XiaomiBootstrap.NativeLaunch takeXiaomiLaunch() {
        return xiaomi == null || closing.get() ? null : xiaomi.takeLaunch();
    }

    public HonorBootstrap.NativeLaunch takeHonorLaunch() {
        return honor == null || closing.get() ? null : honor.takeLaunch();
    }

    public boolean waitingForHonor() {
        // Stops reporting a wait once CMD connects or the session closes.
        return honor != null && !cmdConnected && !closing.get() && honor.awaiting();
    }

    public HonorBootstrap.NativeLaunch honorGuide() throws Exception {
        // Returns no guide once CMD has connected, because the source is already reachable.
        return honor == null || closing.get() || cmdConnected ? null : honor.guide();
    }

    public boolean isClosing() {
        // True both while cleanup is running and after it has finished, since closing is reset
        // only after active has been cleared.
        return closing.get() || !active.get();
    }

    public boolean[] channelSnapshot() {
        // The result is indexed by channel ordinal; a channel without a socket, or whose socket is
        // closed, shows false.
        boolean[] result = new boolean[Protocol.Channel.values().length];
        for (Protocol.Channel channel : Protocol.Channel.values()) {
            Socket socket = sockets.get(channel);
            result[channel.ordinal()] = socket != null && socket.isConnected() && !socket.isClosed();
        }
        return result;
    }

    public boolean audioSupported() {
        return audioProfile != AudioProfile.UNSUPPORTED;
    }

    public int connectedChannels() {
        int result = 0;
        // Counts only sockets that are connected and still open, so registered probes that have
        // not connected yet are excluded.
        for (Socket socket : sockets.values()) if (socket.isConnected() && !socket.isClosed()) result++;
        return result;
    }

    public Handshake.State handshakeState() {
        return handshake.state();
    }

    public void start() {
        // Call once after construction; after close has shut down the pool, the execute call
        // throws RejectedExecutionException.
        io.execute(this::connectSource);
    }

    private void connectSource() {
        try {
            if (isClosing()) return;
            // Only one bootstrap is non-null because each depends on a different source; its
            // prepare step blocks this pool thread, and any bootstrap failure jumps to the
            // matching catch.
            if (honor != null) {
                honor.prepare();
                sourcePrepared = true;
            }
            if (vivo != null) {
                vivo.prepare();
                sourcePrepared = true;
                ((ProbeApplication) context).nativePrepared(LoopbackSession.this);
            }
            if (xiaomi != null) {
                xiaomi.prepare();
                sourcePrepared = true;
            }
            if (!active.get() || closing.get()) return;
            events.log("CONNECTING",
                    "source=" + source + " host=127.0.0.1; normal CMD connection; cancellable, no ADB dependency");
            // Bounded wait for the source to open its CMD port.
            long deadline = SystemClock.elapsedRealtime() + (xiaomi != null ? 60_000 : 25_000); int attempt = 0;
            // The deadline is enforced only in the VIVO and XIAOMI branches; other sources keep
            // polling, about every 0.7 s plus up to 0.8 s of connect time, until the session is
            // cancelled.
            while (active.get() && !closing.get()) {
                if (vivo != null) {
                    vivo.checkReadyForConnect();
                    if (SystemClock.elapsedRealtime() >= deadline)
                        throw new VivoPreparation.Failure("VIVO_CMD_TIMEOUT");
                }
                if (xiaomi != null) {
                    if (SystemClock.elapsedRealtime() >= deadline) throw new XiaomiBootstrap.Failure("XIAOMI_CMD_TIMEOUT");
                    xiaomi.checkWaiting();
                }
                if (honor != null) honor.checkWaiting();
                Socket probe = new Socket();
                // The probe is registered before connecting so close() can close it; the liveness
                // check after put stops a socket from leaking when close has already swept the
                // map.
                sockets.put(Protocol.Channel.CMD, probe);
                if (!active.get()) { sockets.remove(Protocol.Channel.CMD, probe); probe.close(); return; }
                try {
                    probe.setTcpNoDelay(true);
                    probe.setKeepAlive(true);
                    probe.connect(new InetSocketAddress("127.0.0.1", Protocol.Channel.CMD.port), 800);
                    // The one-second read timeout makes reader loops wake regularly through
                    // SocketTimeoutException so they can see cancellation.
                    probe.setSoTimeout(1000);
                    cmdConnected = true;
                    if (xiaomi != null) xiaomi.connected();
                    if (honor != null) honor.connected();
                    events.log("PORT_CONNECTED", "CMD port=7240 attempt=" + (attempt + 1));
                    break;
                } catch (IOException waiting) {
                    // The two-argument remove only deletes the map entry if it still holds this
                    // probe.
                    sockets.remove(Protocol.Channel.CMD, probe);
                    try { probe.close(); } catch (IOException ignored) { }
                    if (!active.get()) return;
                    attempt++;
                    // The OPPO hint is logged only at attempts 2, 8, 25 and 60; the wait log
                    // appears at attempt 1 and at every tenth attempt.
                    if (source == SourceProfile.OPPO && (attempt == 2 || attempt == 8 || attempt == 25 || attempt == 60))
                        events.log("OPEN_CARPLUS_NEEDED", "waiting attempt=" + attempt
                                + "; foreground UI may open normal Car+ activity with throttle");
                    if (attempt == 1 || attempt % 10 == 0)
                        events.log("WAIT_CMD_PORT", "未建立会话，等待 " + source.label
                                + " 正常连接；attempt=" + attempt + " last=" + waiting.getClass().getSimpleName());
                    Thread.sleep(700);
                }
            }
            if (!active.get() || closing.get()) return;
            // Each remaining channel gets a single 800 ms connect attempt in enum order; any
            // failure throws to CONNECT_FAILED without retrying.
            for (Protocol.Channel channel : Protocol.Channel.values()) {
                if (channel == Protocol.Channel.CMD) continue;
                if (!active.get()) return;
                Socket socket = new Socket();
                sockets.put(channel, socket);
                if (!active.get()) { sockets.remove(channel, socket); socket.close(); return; }
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                socket.connect(new InetSocketAddress("127.0.0.1", channel.port), 800);
                socket.setSoTimeout(1000);
                if (!active.get()) { socket.close(); return; }
                events.log("PORT_CONNECTED", channel + " port=" + channel.port);
            }
            if (!active.get()) return;
            // Re-evaluate the audio profile now that all source ports are connected.
            audioProfile = audioProfile.onSourceConnected(source, carPlayOutput, () -> {
                long versionCode = ((ProbeApplication) context).componentVersion(source);
                events.log("AUDIO_PROFILE_RECHECK", "source=" + source
                        + " stage=oem_ports_connected componentCode=" + versionCode);
                return versionCode;
            });
            // The initial packet lets the watchdog measure silence from this point, before any
            // frame has arrived.
            watchdog.packet(SystemClock.elapsedRealtime(), false);
            handshake.start();
            // One reader task per socket, CMD included, each running read() until EOF, a failure
            // or cancellation.
            for (Map.Entry<Protocol.Channel, Socket> entry : sockets.entrySet()) {
                io.execute(() -> read(entry.getKey(), entry.getValue()));
            }
            io.execute(() -> {
                try {
                    long lastOutputProgress = SystemClock.elapsedRealtime();
                    // Checks every 500 ms; negotiation has 45 s from the start of the loop. For
                    // VIVO the clock is held while it waits for a surface with no output, so
                    // output appearing at 60 s moves the timeout past 105 s.
                    while (active.get()) {
                        Thread.sleep(500);
                        long now = SystemClock.elapsedRealtime();
                        Handshake.State state = handshake.state();
                        // Vivo's handshake budget only starts once an output is available.
                        if (source == SourceProfile.VIVO
                                && state == Handshake.State.WAIT_SURFACE && !outputAvailable()) {
                            lastOutputProgress = now;
                        }
                        if (state != Handshake.State.STREAMING
                                && now - lastOutputProgress > 45_000) {
                            if (easyConn != null && state == Handshake.State.WAIT_VIDEO)
                                fail("EASYCONN_VIDEO_UNAVAILABLE", "原厂车联未确认请求的视频尺寸");
                            else fail("LOCAL_HANDSHAKE_TIMEOUT", "45s without completed negotiation/Surface");
                            return;
                        }
                        boolean sourceFirst = easyConn != null
                                && easyConn.getSourceFirst() && easyConn.getWaitingForReceiver();
                        // sourceFirst tells the watchdog that easyConn is still waiting for its
                        // receiver while the source goes first.
                        StreamWatchdog.Timeout timeout = watchdog.poll(now,
                                state == Handshake.State.STREAMING, sourceFirst);
                        if (timeout != null) {
                            // On the easyConn route a first-video timeout is reported with the
                            // easyConn-specific code instead of the watchdog's own code.
                            if (easyConn != null
                                    && timeout == StreamWatchdog.Timeout.FIRST_VIDEO_TIMEOUT)
                                fail("EASYCONN_VIDEO_UNAVAILABLE", "原厂车联确认视频规格后未送出首帧");
                            else fail(timeout.name(), timeout.detail);
                            return;
                        }
                    }
                } catch (InterruptedException cancelled) {
                    Thread.currentThread().interrupt();
                }
            });
        } catch (VivoPreparation.Failure failure) {
            // Bootstrap failures keep their own codes; VIVO also appends the cause's message,
            // while XIAOMI and HONOR append only the cause's class name.
            fail(failure.code, failure.getMessage() + (failure.getCause() == null ? "" :
                    "; " + failure.getCause().getClass().getSimpleName() + ": "
                            + failure.getCause().getMessage()));
        } catch (XiaomiBootstrap.Failure failure) {
            fail(failure.code, failure.getMessage() + (failure.getCause() == null ? "" :
                    "; " + failure.getCause().getClass().getSimpleName()));
        } catch (HonorBootstrap.Failure failure) {
            fail(failure.code, failure.getMessage() + (failure.getCause() == null ? "" :
                    "; " + failure.getCause().getClass().getSimpleName()));
        } catch (Exception failure) {
            fail("CONNECT_FAILED", failure.getClass().getSimpleName() + ": " + failure.getMessage());
        }
    }

    /**
     * Runs on its own pool thread per channel, looping while active or closing so that frames are
     * still drained during the close window.
     */
    private void read(Protocol.Channel channel, Socket socket) {
        try {
            InputStream input = socket.getInputStream();
            boolean audioDisabled = false;
            while (active.get() || closing.get()) {
                Protocol.Frame frame;
                try {
                    // Read timeouts only restart the loop so the flags are checked again.
                    frame = Protocol.read(input, channel);
                } catch (SocketTimeoutException keepWaiting) {
                    continue;
                }
                // A null frame means the peer closed the stream; it ends the session only if no
                // close is already underway.
                if (frame == null) {
                    peerEof.incrementAndGet();
                    if (active.get() && !closing.get()) {
                        if (easyConn != null && handshake.state() == Handshake.State.WAIT_VIDEO)
                            fail("EASYCONN_VIDEO_UNAVAILABLE", "原厂车联在等待视频规格确认时关闭了连接");
                        else fail("PEER_EOF", channel + " closed by peer (not necessarily authentication rejection)");
                    }
                    return;
                }
                // Once active is cleared, remaining frames are read and discarded until the socket
                // closes.
                if (!active.get()) continue;
                long now = SystemClock.elapsedRealtime();
                // Only VIDEO frames with id 0x20001 count as video progress; when the watchdog
                // returns false, this reader stops without failing.
                if (!watchdog.packet(now, channel == Protocol.Channel.VIDEO
                        && frame.id == 0x20001)) return;
                if (channel == Protocol.Channel.CMD) {
                    events.log("CMD_RX", Protocol.hex(frame.id) + " length=" + frame.body.length
                            + " payload redacted");
                    // The handshake receives each command together with the current output
                    // availability.
                    handshake.command(frame, outputAvailable());
                } else if (channel == Protocol.Channel.VIDEO && frame.id == 0x20001) {
                    long packetNumber = videoPackets.incrementAndGet();
                    videoBytes.addAndGet(frame.body.length);
                    // Logs the first packet and then at most once every five seconds.
                    if (packetNumber == 1 || now - lastVideoLog > 5_000) {
                        lastVideoLog = now;
                        events.log("VIDEO_RECEIVED", "packets=" + packetNumber + " bytes="
                                + videoBytes.get() + " timestampSeconds=" + frame.timestamp);
                    }
                    // Video that arrives before the handshake is streaming ends the session with
                    // VIDEO_BEFORE_AUTH instead of being decoded.
                    if (handshake.state() != Handshake.State.STREAMING)
                        throw new Handshake.Rejected("VIDEO_BEFORE_AUTH",
                                "video received before verified authorization; not rendered");
                    // Media3, like the direct MediaCodec path, receives only after authorization.
                    avc.offer(handshake.video(frame.body));
                } else if ((channel == Protocol.Channel.MEDIA || channel == Protocol.Channel.TTS)) {
                    boolean tts = channel == Protocol.Channel.TTS;
                    // Only the first non-empty MEDIA frame with id 0x30006 is logged, guarded by
                    // compareAndSet.
                    if (channel == Protocol.Channel.MEDIA && frame.id == 0x30006
                            && frame.body.length > 0
                            && audioTunnelDetected.compareAndSet(false, true))
                        events.log("AUDIO_TUNNEL_DETECTED", "MEDIA data received; profile="
                                + audioProfile + "; playback/format not yet established; content redacted");
                    // Skipped once this reader has disabled audio, or when there is no route
                    // consumer and local playback of this stream is off. The reader waits up to 2
                    // s in 10 ms steps for the handshake's audio readiness; an IOException
                    // disables only this stream in this reader and does not end the session.
                    if (!audioDisabled && (carPlayAudio != null || easyConn != null || !audio.disabled(tts))) try {
                        audioProfile.requireSupported();
                        long audioDeadline = SystemClock.elapsedRealtime() + 2_000;
                        while (active.get() && !closing.get() && !handshake.audioReady()
                                && SystemClock.elapsedRealtime() < audioDeadline)
                            Thread.sleep(10);
                        if (!handshake.audioReady())
                            throw new IOException("audio before normal proof/peer/key checks after bounded wait");
                        AudioProtocol.Event event = audioProfile.parse(
                                tts, frame.id, frame.body, handshake::audio);
                        if (event.kind != AudioProtocol.Kind.PCM)
                            events.log("AUDIO_RX", channel + " " + Protocol.hex(frame.id)
                                    + " length=" + frame.body.length + " timestampLow32Ms=" + frame.timestamp
                                    + (event.format == null ? "" : " " + event.format));
                        // carPlayAudio may drop a frame, and continue then also skips local
                        // playback; easyConn drops advisory media-control packets; otherwise the
                        // projection receives the event.
                        if (carPlayAudio != null) {
                            if (!carPlayAudio.accept(tts, event, frame.id, now)) continue;
                        } else if (easyConn != null) {
                            // Advisory media-control packets are not forwarded to EasyConn.
                            if (CarPlayAudioSource.advisoryMediaControl(tts, frame.id)) continue;
                            easyConn.audio(tts, event);
                        } else ((ProbeApplication) context).projection.audio(this, tts, event);
                        audio.accept(tts, event, now);
                    } catch (IOException audioError) {
                        audio.disable(tts, audioError.getMessage());
                        audioDisabled = true;
                    }
                }
            }
        } catch (Handshake.Rejected rejected) {
            fail(rejected.code, rejected.getMessage());
        } catch (Exception transport) {
            if (active.get()) fail("TRANSPORT_FAILED", channel + " " + transport.getClass().getSimpleName()
                    + ": " + transport.getMessage());
        }
    }

    private void write(int id, byte[] body) throws IOException {
        synchronized (writeLock) {
            // Rejects writes once cancellation has begun, and flushes each frame so commands are
            // sent immediately.
            if (!active.get() || closing.get()) throw new IOException("session cancelled");
            Socket command = sockets.get(Protocol.Channel.CMD);
            if (command == null) throw new IOException("CMD not connected");
            command.getOutputStream().write(Protocol.encode(
                    Protocol.Channel.CMD, new Protocol.Frame(id, 0, body)));
            command.getOutputStream().flush();
            events.log("CMD_TX", Protocol.hex(id) + " length=" + body.length + " payload redacted");
        }
    }

    public void microphonePermissionResult(boolean granted) {
        voice.permissionResult(granted);
    }

    public void stopMicrophone(String reason) {
        voice.stop(reason);
    }

    void microphonePrepared() throws IOException {
        // Refuses to prepare the microphone after cancellation has begun, reporting it as an
        // IOException.
        if (!active.get() || closing.get()) throw new IOException("session cancelled");
        handshake.microphonePrepared();
    }

    void microphonePcm(byte[] pcm) throws IOException {
        // Each PCM chunk is encrypted and framed with the current elapsed-time timestamp before
        // being sent on the VR channel.
        if (!active.get() || closing.get()) throw new IOException("session cancelled");
        Socket socket = sockets.get(Protocol.Channel.VR);
        if (socket == null || socket.isClosed()) throw new IOException("VR socket unavailable");
        byte[] encrypted = handshake.microphone(pcm);
        byte[] wire = Protocol.encode(Protocol.Channel.VR,
                new Protocol.Frame(0x58001, SystemClock.elapsedRealtime(), encrypted));
        Future<?> pending;
        try {
            // The write runs on the pool and is bounded to 2 s; on a stall or interrupt the VR
            // socket is closed so that the blocked write unblocks, and the caller receives an
            // IOException.
            pending = io.submit(() -> {
                socket.getOutputStream().write(wire);
                socket.getOutputStream().flush();
                return null;
            });
        } catch (RejectedExecutionException closed) {
            throw new IOException("session writer stopped", closed);
        }
        try {
            pending.get(2, TimeUnit.SECONDS);
        } catch (InterruptedException cancelled) {
            Thread.currentThread().interrupt();
            try { socket.close(); } catch (IOException ignored) { }
            throw new IOException("microphone write cancelled", cancelled);
        } catch (TimeoutException stalled) {
            pending.cancel(true);
            try { socket.close(); } catch (IOException ignored) { }
            throw new IOException("microphone write stalled 2s", stalled);
        } catch (ExecutionException failed) {
            throw new IOException("microphone transport failed", failed.getCause());
        }
    }

    private void fail(String code, String detail) {
        // Ignored once close has begun; otherwise the fault is reported and close() starts cleanup
        // with the same code.
        if (!active.get() || closing.get()) return;
        events.fault(code, detail);
        close(code);
    }

    public void close(String reason) {
        // Only the first call that sets closing while active proceeds, so cleanup runs once per
        // session.
        if (!active.get() || !closing.compareAndSet(false, true)) return;
        // On the easyConn route the output is stopped and any carPlay gesture released right away,
        // on the caller's thread.
        if (easyConn != null) {
            easyConn.stop();
            releaseCarPlayTouch();
        }
        voice.close();
        // Cleanup runs on its own thread because it blocks for up to 250 ms for touch release and
        // 600 ms of socket grace, which must not stall callers such as reader threads.
        new Thread(() -> {
            if (vivo != null) vivo.close();
            if (xiaomi != null) xiaomi.close();
            if (honor != null) honor.close();
            events.log("TOUCH_STOPPING", "stop accepting gestures; bounded release before socket shutdown");
            // Open gestures are released before any socket shuts down; if the deadline passes, the
            // socket shutdown below unblocks the writer.
            if (!touchSender.finish(reason, 250))
                events.log("TOUCH_RELEASE_TIMEOUT", "250ms release deadline; transport shutdown will unblock writer");
            // active is cleared only after the release window, so that frames read from here on
            // are discarded.
            active.set(false);
            // Half-close own sockets first, then close them after a short grace period.
            streaming = false; events.log("DISCONNECTING",
                    reason + "; half-closing own sockets only");
            for (Socket socket : sockets.values()) {
                // Output is half-closed first, then sockets are fully closed after 600 ms, giving
                // the peer time to see the end of stream.
                try { if (socket.isConnected()) socket.shutdownOutput(); } catch (IOException ignored) { }
            }
            try { Thread.sleep(600); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            for (Socket socket : sockets.values()) try { socket.close(); } catch (IOException ignored) { }
            handshake.stop();
            int closed = sockets.size();
            sockets.clear();
            // After this reset isClosing() still returns true because active stays false, and
            // reader loops exit their while condition.
            closing.set(false);
            // shutdownNow interrupts pool threads, which ends the watchdog loop's sleep and any
            // pending microphone write.
            io.shutdownNow();
            VideoOutput finalDecoder;
            // The decoder is read under the monitor so the instance installed by the most recent
            // switch is the one closed.
            synchronized (this) { finalDecoder = decoder; }
            finalDecoder.close(); audio.close();
            if (carPlayAudio != null)
                events.log("CARPLAY_MEDIA_SNAPSHOT", "source_closed " + carPlayAudio.mediaSnapshot());
            events.log("DISCONNECTED", "source=" + source + " closed=" + closed
                    + " peerEof=" + peerEof.get() + "; peer session cleanup not guaranteed; "
                    + "disconnect normally in original car app if needed");
            // The XIAOMI transport-closed notice is sent only if the CMD port had connected during
            // this session.
            if (xiaomi != null && cmdConnected)
                ((ProbeApplication) context).xiaomiTransportClosed();
            // Last step of cleanup, after every socket, the pool, the decoder and audio have been
            // released.
            events.terminal(reason);
        }, "mvp-session-close").start();
    }
}
