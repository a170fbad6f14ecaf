/*
 * Coordinates one LoopbackSession at a time, plus a port probe and a decoder self-test, and holds
 * the shared helpers and status fields that activity and service code read. onCreate builds the
 * settings, logging, projection and carPlay output once. startSession then picks a SourceProfile,
 * an audio profile and a video request size, and creates a session whose Events callbacks write
 * back into these fields. Callbacks compare a captured id with sessionSequence, so a replaced
 * session cannot overwrite newer state. Methods that touch session or the video-size attempt lock
 * the application object, background work runs on one worker thread, and UI work is posted to the
 * main looper.
 */
package dev.carmode.carplusprobe;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import io.github.lantevik.cardeck.CarPlayOutput;
import io.github.lantevik.cardeck.bt.TargetDevicePrefs;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ProbeApplication extends Application {
    public LogBook logs;
    public ScreenAwakeController screenAwake;
    public AppSettings settings;
    public LogExport logExport;
    public SupportQr supportQr;
    public SupportQr officialQr;
    public SupportQr updateQr;
    public AudioDiagnostics audioDiagnostics;
    public ProjectionController projection;
    public CarPlayOutput carPlay;
    /**
     * Read without locking from callbacks on other threads; each reader copies it to a local
     * before the null check so the value cannot change between the check and the call.
     */
    public volatile SessionService service;
    /**
     * Weak so a finished activity is not kept alive here; every reader calls get() and tolerates
     * null.
     */
    public WeakReference<MainActivity> activity = new WeakReference<>(null);
    public volatile boolean probing;
    public volatile boolean wantSession;
    /**
     * Only one live session: startSession and probe refuse while it is non-null, and the terminal
     * callback clears it. Identity comparisons against this field reject callbacks from older
     * sessions.
     */
    public volatile LoopbackSession session;
    public volatile boolean selfTestRunning;
    public volatile VideoDecoder selfDecoder;
    public volatile Surface surface;
    public volatile int videoWidth;
    public volatile int videoHeight;
    public volatile SourceProfile activeSource = SourceProfile.UNSUPPORTED;
    /**
     * Last stage code and detail, shown to the user; stage() and the session log callback
     * overwrite it.
     */
    public volatile String status = "就绪：开始后按原厂车联提示连接";
    public volatile String connectionFailure = "";
    public volatile String easyConnFailure = "";
    public volatile boolean browserIntent;
    public volatile long browserGeneration;
    /**
     * Counter bumped each time the current session logs OPEN_CARPLUS_NEEDED; readers notice a
     * request by the value changing, not by its size.
     */
    public volatile long carPlusLaunchRequest;
    /**
     * Key for per-connection state: the easyConn resolution plan and the single carWith size retry
     * are each reset once this value differs from the one they recorded.
     */
    public volatile long connectionGeneration;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Incremented by every startSession; each session's callbacks capture the new value as id and
     * ignore themselves once a later session has taken over.
     */
    private volatile int sessionSequence;
    /**
     * Elapsed-realtime of the last transport close; -1 means none has been recorded.
     */
    private volatile long xiaomiTransportClosedAt = -1;
    private long carWithSizeRetryGeneration = -1;
    /**
     * Kept across retries within one connectionGeneration so each retry continues from the size
     * the previous attempt stepped down to.
     */
    private EasyConnWire.ResolutionPlan easyConnPlan;
    private long easyConnPlanGeneration = -1;
    private final VideoSizeCompatibility videoCompatibility = new VideoSizeCompatibility();
    /**
     * Video-size compatibility state for the local-output path; it is null for easyConn and
     * carPlay sessions and after resetVideoSizeCompatibility.
     */
    private VideoSizeCompatibility.Attempt videoSizeAttempt;
    private VideoCompatibilityProfile videoSizeProfile;
    private int videoSizeRevision;
    /**
     * Set once the peer reports a video format; recoverVideoSizeCompatibility uses it to choose
     * between a transport retry and recovering the original size.
     */
    private boolean videoSizeFormatAccepted;
    private volatile boolean probeCancelled;
    /**
     * Published while a probe connect is pending so stopSession can close it and abort the wait.
     */
    private volatile Socket probeSocket;
    /**
     * A single thread, so probe runs and diagnostic log writes happen one at a time in submission
     * order; a running probe delays later diagnostics.
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        // The helpers below depend on each other: logs is given the detailed flag from settings,
        // and most helpers take logs.
        super.onCreate();
        settings = new AppSettings(this);
        logs = new LogBook(this);
        logs.detailed(settings.detailedLogs());
        screenAwake = new ScreenAwakeController(this, logs);
        logExport = new LogExport(this, logs);
        supportQr = new SupportQr(this, logs);
        officialQr = SupportQr.officialAccount(this, logs);
        updateQr = SupportQr.updateCode(this, logs);
        audioDiagnostics = new AudioDiagnostics(this);
        projection = new ProjectionController(this);
        // The carPlay output reports through logs and refreshes the hotspot UI; pathIfNeeded
        // returns null once the receiver resolution notice has been acknowledged, otherwise a path
        // for the currently selected source.
        carPlay = new CarPlayOutput(this, logs::add, this::refreshCarPlayHotspot, new CarPlayOutput.ResolutionNotices() {
            @Override
            public String pathIfNeeded() {
                return settings.receiverResolutionNoticeAcknowledged()
                        ? null : RefineContent
                        .resolutionPath(selectedSource());
            }

            @Override
            public void acknowledge() {
                settings.acknowledgeReceiverResolutionNotice();
            }
        });
        // Discovery follows the stored carPlay setting from start-up; stopSession turns it off on
        // user stop, exit or task removal.
        carPlay.setDiscoveryEnabled(settings.carPlay());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Chains to the previous handler after logging the crash and releasing the screen-awake
        // hold, so the default crash handling still runs.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            logs.crash(error);
            screenAwake.release();
            if (previous != null) previous.uncaughtException(thread, error);
        });
        if (settings.recoveredOutput()) logs.add("OUTPUT_RECOVERED", "invalid output preference reset to local");
        // Logs the environment once per process start.
        environment();
    }
    private void refreshCarPlayHotspot() {
        // Posted to the main looper because the carPlay output may call this from another thread
        // while the activity and service expect main-thread calls.
        main.post(() -> {
            MainActivity current = activity.get();
            if (current != null) current.refreshCarPlayHotspot();
            SessionService currentService = service;
            if (currentService != null) currentService.notifyStatus();
        });
    }
    /**
     * Sets the user-facing status and writes the same code and detail to the log.
     */
    public void stage(String code, String detail) { status = code + ": " + detail; logs.add(code, detail); }
    public void environment() {
        String version = "unknown";
        // Falls back to "unknown" if the own package lookup fails, so the ENV line is always
        // written.
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception ignored) { }
        logs.add("ENV", "package=" + getPackageName() + " version=" + version + " versionCode=" + logs.versionCode + " user=" + android.os.Process.myUid() / 100000 + " uid=" + android.os.Process.myUid() + " device=" + Build.MANUFACTURER + " " + Build.MODEL + " SDK=" + Build.VERSION.SDK_INT + " build=" + Build.DISPLAY);
        // For each listed package, logs version, code and APK path, then a SHA-256 of every signer
        // certificate. A package that is not installed is logged as unavailable with the exception
        // class name and does not stop the loop.
        for (String component : new String[]{"com.oplus.ocar", "com.baidu.carlife.oppo",
                "com.vivo.car.networking", "com.vivo.carlauncher", "com.baidu.carlife.vivo",
                "com.miui.carlink", "com.baidu.carlife.xiaomi",
                "com.hihonor.auto", "com.baidu.carlife.honor"}) {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(component, PackageManager.GET_SIGNING_CERTIFICATES);
                logs.add("COMPONENT", component + " version=" + info.versionName + " code=" + info.getLongVersionCode() + " path=" + info.applicationInfo.sourceDir);
                if (info.signingInfo != null) for (Signature sig : info.signingInfo.getApkContentsSigners()) {
                    byte[] hash = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray());
                    StringBuilder text = new StringBuilder();
                    // Masking with 255 turns the signed byte into 0 to 255 before formatting, so a
                    // byte of -1 prints as "ff" rather than a sign-extended value.
                    for (byte b : hash) text.append(String.format(Locale.ROOT, "%02x", b & 255));
                    logs.add("COMPONENT_SIGNATURE", component + " certSha256=" + text);
                }
            } catch (Exception e) { logs.add("COMPONENT", component + " unavailable: " + e.getClass().getSimpleName()); }
        }
        try {
            // Checks one specific activity component of com.oplus.ocar and logs whether it is
            // enabled, exported and permission-guarded, or unavailable.
            ActivityInfo entry = getPackageManager().getActivityInfo(new ComponentName("com.oplus.ocar", "com.oplus.ocar.CarlifeActivity"), 0);
            logs.add("CARPLUS_ENTRY", "enabled=" + entry.enabled + " exported=" + entry.exported + " permission=" + entry.permission);
        } catch (Exception e) { logs.add("CARPLUS_ENTRY", "unavailable " + e.getClass().getSimpleName()); }
    }
    public SourceProfile selectedSource() {
        // The stored source mode is combined with the device manufacturer and brand, so the result
        // can be UNSUPPORTED on unknown devices.
        return SourceProfile.select(settings.sourceMode(), Build.MANUFACTURER, Build.BRAND);
    }
    boolean xiaomiRecentlyClosed() {
        // Example: a close at 100000 ms read at 110000 ms gives age 10000, which is under 15000,
        // so it counts as recent; read at 116000 ms it does not. The age >= 0 test rejects a stamp
        // later than now, and -1 means no close has been recorded.
        long age = SystemClock.elapsedRealtime() - xiaomiTransportClosedAt;
        return xiaomiTransportClosedAt >= 0 && age >= 0 && age < 15_000;
    }
    void xiaomiTransportClosed() {
        xiaomiTransportClosedAt = SystemClock.elapsedRealtime();
    }

    public void nativePrepared(LoopbackSession source) {
        // Runs on the main looper and returns to the activity only if the user still wants a
        // session, this exact session is still current and not closing, and its source is VIVO,
        // XIAOMI or HONOR.
        main.post(() -> {
            if (!wantSession || session != source || source.isClosing() || (
                    source.source != SourceProfile.VIVO && source.source != SourceProfile.XIAOMI
                            && source.source != SourceProfile.HONOR)) return;
            MainActivity current = activity.get();
            // Skips an activity that is finishing or destroyed so it is not asked to act after
            // teardown.
            if (current != null && !current.isFinishing() && !current.isDestroyed()) {
                current.returnFromNative(source);
            }
        });
    }
    public synchronized void probe() {
        // The same busy test as startSession; synchronization makes the test and setting probing
        // atomic, so two calls cannot both start a probe.
        if (session != null || selfTestRunning || selfDecoder != null || probing || projection.testing()) {
            stage("BUSY", "stop current operation before probing");
            return;
        }
        probing = true;
        // Cleared before the job is queued so a stopSession from an earlier run does not cancel
        // this one.
        probeCancelled = false;
        jobs.execute(() -> {
            try {
                stage("PROBE_STARTED", "connect-only; no hello; each socket immediately closed");
                for (Protocol.Channel channel : Protocol.Channel.values()) {
                    if (probeCancelled) break;
                    try (Socket socket = new Socket()) {
                        // Cancellation is checked again after publishing the socket, because
                        // stopSession may have run between the first check and this store and
                        // found no socket to close.
                        probeSocket = socket;
                        if (probeCancelled) break;
                        socket.connect(new InetSocketAddress("127.0.0.1", channel.port), 800);
                        logs.add("PORT_OPEN", channel + " port=" + channel.port + " TCP connected; not handshake success");
                    } catch (Exception error) {
                        // Timeouts, refused connections and sockets closed by stopSession all land
                        // here; the sweep then moves on or breaks at the next cancellation check.
                        logs.add("PORT_UNAVAILABLE", channel + " port=" + channel.port + " " + error.getClass().getSimpleName() + ": " + error.getMessage());
                    } finally {
                        probeSocket = null;
                    }
                }
                stage(probeCancelled ? "PROBE_CANCELLED" : "PROBE_FINISHED",
                        "端口连通不代表握手成功；探测后必要时在 Car+ 正常断开重连");
            } finally {
                // Always cleared, even if logging throws, so later probes and sessions are not
                // blocked by a stale busy flag.
                probing = false;
            }
        });
    }
    long componentVersion(SourceProfile candidate) {
        // Returns -1 when the plugin package is missing or the lookup fails; AudioProfile.select
        // receives that value as the component version.
        try { return getPackageManager().getPackageInfo(candidate.pluginPackage, 0).getLongVersionCode(); }
        catch (Exception ignored) { return -1; }
    }
    public synchronized boolean startSession() {
        // Refuses while a session, self-test, probe or projection test is active, so at most one
        // of them owns the loopback ports and the surface.
        if (session != null || selfTestRunning || selfDecoder != null || probing || projection.testing()) {
            stage("BUSY", "another operation is active"); return false;
        }
        SourceProfile source = selectedSource();
        // Recorded before the UNSUPPORTED check so the UI and recovery code see which source was
        // attempted even when the start fails.
        activeSource = source;
        if (source == SourceProfile.UNSUPPORTED) {
            connectionFailure = "SOURCE_UNSUPPORTED";
            stage(connectionFailure, "请在设置中选择已适配的车联来源；当前自动识别不支持此手机");
            return false;
        }
        boolean browser = settings.browser(), carPlay = settings.carPlay(), easy = settings.easyConn();
        // The new id invalidates callbacks of any earlier session, and the failures and video size
        // from that session are cleared next.
        int id = ++sessionSequence;
        connectionFailure = "";
        easyConnFailure = "";
        videoWidth = 0;
        videoHeight = 0;
        // The trace label follows a fixed precedence: easyConn wins over carPlay, which wins over
        // browser, else phone.
        ConnectionTrace trace = logs.begin(easy ? "easyconn" : carPlay ? "carplay" : browser ? "browser" : "phone",
                "session=" + id + " source=" + source + "; independent development identity");
        final long componentVersion;
        // For VIVO with carPlay, a component check supplies the version and can fail; the failure
        // code becomes connectionFailure and the trace is closed before any session exists.
        if (carPlay && source == SourceProfile.VIVO) {
            try { componentVersion = VivoBootstrap.checkComponents(this,
                    (code, detail) -> logs.add(trace, code, detail)); }
            catch (VivoPreparation.Failure failure) {
                connectionFailure = failure.code;
                logs.finish(trace, failure.code);
                return false;
            }
        } else componentVersion = componentVersion(source);
        AudioProfile audioProfile = AudioProfile.select(source, componentVersion);
        logs.add(trace, "AUDIO_PROFILE", "session=" + id + " source=" + source
                + " componentCode=" + componentVersion + " profile=" + audioProfile);
        if (audioProfile == AudioProfile.PCM_V1_COMPATIBILITY) {
            logs.add("AUDIO_COMPATIBILITY", "session=" + id + " unverified component version; trying encrypted INIT/TTS and raw MEDIA after normal authentication; valid INIT is not proof of PCM compatibility; microphone disabled");
        }
        final int[] selected;
        // easyConn and carPlay always request 1280x720 and drop any compatibility attempt left
        // from a local-output session.
        if (easy || carPlay) {
            resetVideoSizeCompatibility();
            selected = new int[]{1280, 720};
        } else {
            int setting = settings.resolution(source);
            int[] requested = settings.request(this, source);
            // Local output reads a compatibility profile for this source and setting; the attempt
            // may replace the requested size with a compatible one, cached or not. The log records
            // both the sent request and the user's selection.
            videoSizeProfile = VideoCompatibilityProfile.read(this, source, setting,
                    requested[0], requested[1]);
            videoSizeRevision = settings.resolutionRevision();
            videoSizeFormatAccepted = false;
            videoSizeAttempt = videoCompatibility.begin(videoSizeProfile.key,
                    videoSizeProfile.cacheable && settings.hasVideoCompatibility(
                            source, videoSizeProfile.key), setting, requested[0], requested[1]);
            selected = new int[]{videoSizeAttempt.width, videoSizeAttempt.height};
            logs.add("VIDEO_REQUEST_OPTION", "source=" + source
                    + " mode=" + VideoRequest.label(setting)
                    + " request=" + selected[0] + "x" + selected[1]
                    + " selected=" + requested[0] + "x"
                    + requested[1]
                    + " compatibility=" + videoSizeAttempt.compatible
                    + " negotiatedKnown=" + settings.hasPeer(source));
        }
        LoopbackSession created = new LoopbackSession(this, new LoopbackSession.Events() {
            public void log(String code, String detail) {
                // Ignored once a newer session has started, so an old session cannot change status
                // or the carPlus launch counter.
                if (id != sessionSequence) return;
                if (code.equals("OPEN_CARPLUS_NEEDED")) carPlusLaunchRequest++;
                status = code + ": session=" + id + " " + detail;
                logs.add(trace, code, "session=" + id + " " + detail);
            }
            public void fault(String code, String detail) {
                // Only these two fault codes keep their detail for the easyConn retry log; the
                // fault is recorded in this session's own trace even when stale, but status
                // changes only through log's id check.
                if (id == sessionSequence && (code.equals("EASYCONN_FAILED")
                        || code.equals("EASYCONN_VIDEO_UNAVAILABLE")))
                    easyConnFailure = detail;
                logs.fault(trace, code);
                log(code, detail);
            }
            public void videoSize(int width, int height) {
                synchronized (ProbeApplication.this) {
                    // Also dropped when the session is gone or closing, so a size reported during
                    // teardown is not stored as the current size or remembered in settings.
                    if (id != sessionSequence || session == null || session.isClosing()) {
                        return;
                    }
                    videoWidth = width;
                    videoHeight = height;
                    // Only the local-output path remembers sizes per source; easyConn and carPlay
                    // always use their fixed request.
                    if (!carPlay && !easy)
                        settings.rememberVideo(source, width, height, browser);
                }
            }
            public void format(int width, int height, int fps) {
                synchronized (ProbeApplication.this) {
                    if (id != sessionSequence || session == null || session.isClosing()) return;
                    // Marks that format negotiation succeeded, which later steers
                    // recoverVideoSizeCompatibility away from a transport retry.
                    videoSizeFormatAccepted = true;
                    if (!carPlay && !easy) settings.learnPeer(source, width, height, browser);
                    logs.add(trace, "PEER_VIDEO_PROFILE", "source=" + source
                            + " negotiated=" + width + "x" + height + " fps=" + fps
                            + "; SPS separately determines actual output");
                }
            }
            public void terminal(String reason) {
                synchronized (ProbeApplication.this) {
                    if (id != sessionSequence) return;
                    boolean easyRetry = false;
                    // An easyConn retry is considered only while the user still wants a session,
                    // easyConn is still enabled and the plan belongs to the current
                    // connectionGeneration.
                    if (session.easyConn != null && wantSession && settings.easyConn()
                            && connectionGeneration == easyConnPlanGeneration) {
                        if ("EASYCONN_NATIVE_RETRY".equals(reason)) {
                            easyRetry = true;
                        } else if ("EASYCONN_VIDEO_UNAVAILABLE".equals(reason)) {
                            // Steps the shared plan to the next lower capture size; null means no
                            // smaller size remains, so no retry is requested and the session
                            // simply ends.
                            EasyConnWire.Capture next = session.easyConn.lowerResolution();
                            if (next != null) {
                                easyRetry = true;
                                logs.add(trace, "EASYCONN_SIZE_RETRY",
                                        "下次协商 " + next.width + "×" + next.height
                                                + "；" + easyConnFailure);
                            }
                        }
                    }
                    // User stops, task removal and service destruction are not failures, so they
                    // leave connectionFailure untouched.
                    if (!reason.startsWith("USER_") && !reason.equals("TASK_REMOVED")
                            && !reason.equals("SERVICE_DESTROYED"))
                        connectionFailure = reason;
                    // Projection and the carPlay output are detached while session still points at
                    // this session, because both are handed the session object; only then is the
                    // field cleared.
                    projection.sourceEnded(session);
                    ProbeApplication.this.carPlay.detach(session);
                    logs.finish(trace, reason);
                    session = null;
                    refreshScreenAwake();
                    SessionService current = service;
                    // The service gets the reason and whether an easyConn retry should follow.
                    if (current != null) current.ended(reason, easyRetry);
                }
            }
        }, source, audioProfile, selected[0], selected[1]);
        created.connectionTrace = trace;
        // Published before any start call so callbacks fired during startup pass their session
        // checks.
        session = created;
        projection.source(created);
        created.remoteOutput(projection.remoteOutput());
        created.surface(surface);
        if (easy) {
            // A plan is reused only within the same connectionGeneration; a new generation starts
            // a fresh plan at its first size.
            if (easyConnPlan == null || easyConnPlanGeneration != connectionGeneration) {
                easyConnPlanGeneration = connectionGeneration;
                easyConnPlan = new EasyConnWire.ResolutionPlan();
            }
            // The easyConn path returns without created.start(); easyConn.start drives the
            // connection.
            created.easyConn.start(settings.easyConnAddress(), easyConnPlan);
            return true;
        }
        // For VIVO with carPlay the session is not started here but by the callback passed to
        // attach, once the carPlay side is ready.
        boolean parallelCarPlay = carPlay && source == SourceProfile.VIVO;
        if (carPlay) {
            // A carWith key is built only for XIAOMI at component version 258; without it attach
            // receives no size-retry callback.
            String carWithKey = source == SourceProfile.XIAOMI
                    && componentVersion == 258L
                    ? VideoCompatibilityProfile.read(this, source,
                    2, 1280, 720).key : null;
            this.carPlay.attach(created, source, created.carPlayAudio, (code, detail) ->
                            logs.add(trace, code, detail),
                    new CarPlayOutput.Progress() {
                        @Override public void update(long owner, String action, String target,
                                                     String result) {
                            logs.carPlay(trace, owner, action, target, result);
                        }

                        @Override public void screen(long owner, String result) {
                            logs.carPlayScreen(trace, owner, result);
                        }

                        @Override public void bluetooth(long owner, String result) {
                            logs.carPlayBluetooth(trace, owner, result);
                        }

                        @Override public void event(long owner, String code) {
                            logs.carPlayEvent(trace, owner, code);
                        }
                    }, carWithKey, carWithKey == null ? null : () ->
                            main.post(() -> retryCarWithSize(created)),
                    parallelCarPlay ? () -> {
                        logs.add("VIVO_CARPLAY_SOURCE_START", "session=" + id
                                + " CarPlay RECORD accepted; starting Jovi InCar");
                        created.start();
                    } : null);
            if (source == SourceProfile.SAMSUNG) {
                logs.add(trace, "SAMSUNG_CARPLAY_SOURCE_WAIT", "session=" + id
                        + " waiting for the receiver to accept screen RECORD before opening Samsung CarLink");
            }
            // With no stored target device the carPlay output is not started, and the session may
            // still start below.
            TargetDevicePrefs.Target target = TargetDevicePrefs.INSTANCE.get(this);
            boolean carPlayStarted = target != null
                    && this.carPlay.start(created, target, false);
            if (carPlayStarted && !parallelCarPlay && source != SourceProfile.SAMSUNG) {
                logs.add(trace, "CARPLAY_SOURCE_START", "session=" + id
                        + " source=" + source + " mode=" + "parallel");
            }
        }
        // This method starts the session only when it is neither the parallel VIVO case nor
        // SAMSUNG; those two are not started here.
        if (!parallelCarPlay && source != SourceProfile.SAMSUNG) created.start();
        return true;
    }

    private synchronized void retryCarWithSize(LoopbackSession source) {
        // Acts only for the current, open session while a service exists, and only once per
        // connectionGeneration: the generation is recorded before the retry so a second request in
        // the same connection returns early.
        if (source != session || source.isClosing() || !wantSession || service == null
                || carWithSizeRetryGeneration == connectionGeneration) return;
        carWithSizeRetryGeneration = connectionGeneration;
        logs.add("CARPLAY_CARWITH_SIZE_RETRY",
                "confirmed encoder size differs from accepted viewport; restarting once with measured size");
        service.retryVideoSize(source);
    }

    synchronized void resetVideoSizeCompatibility() {
        // Clears both the compatibility tracker and the attempt, so the query methods below report
        // no attempt until the next local-output start.
        videoCompatibility.reset();
        videoSizeAttempt = null;
        videoSizeProfile = null;
    }

    synchronized boolean videoSizeCompatibilityActive(LoopbackSession source) {
        // True only for the current session while its attempt is using a compatible size instead
        // of the user's selection.
        return source != null && source == session && videoSizeAttempt != null
                && videoSizeAttempt.compatible;
    }

    synchronized boolean videoSizeSelectionPending(LoopbackSession source, int mode, int[] selected) {
        // True when the user has changed mode, size or resolution revision since the attempt
        // began. Example: the attempt began with mode 2 at 1920x1080 and the user now selects
        // 1280x720, so the selection is pending and the samples below are not treated as current.
        return source != null && source == session && videoSizeAttempt != null
                && (mode != videoSizeAttempt.mode || selected[0] != videoSizeAttempt.originalWidth
                || selected[1] != videoSizeAttempt.originalHeight
                || settings.resolutionRevision() != videoSizeRevision);
    }

    synchronized void checkVideoSizeCompatibility(LoopbackSession source, boolean outputReady) {
        // Skipped for stale or closing sessions, when there is no attempt or when the user no
        // longer wants a session.
        if (source == null || source != session || videoSizeAttempt == null
                || source.isClosing() || !wantSession) return;
        // Output readiness counts only if the caller, the session and an unchanged selection all
        // agree; otherwise the sample cannot confirm the size.
        int[] current = settings.request(this, source.source);
        boolean selectionCurrent = !videoSizeSelectionPending(source,
                settings.resolution(source.source), current);
        // 2 confirms the compatible size, 1 asks for a single compatibility retry
        int decision = videoCompatibility.sample(videoSizeAttempt,
                SystemClock.elapsedRealtime(), source.renderCount(),
                source.videoEpoch.get(), outputReady && selectionCurrent && source.outputReady(),
                source.negotiatedWidth(), source.negotiatedHeight(), source.actualWidth(),
                source.actualHeight());
        if (decision == VideoSizeCompatibility.CONFIRMED) {
            // A confirmed size is written to the cache only when the profile allows it; the log
            // notes that the picture itself still needs the user to check.
            if (videoSizeProfile.cacheable) {
                settings.confirmVideoCompatibility(source.source, videoSizeProfile.key);
            }
            logs.add("VIDEO_SIZE_COMPATIBLE_CONFIRMED", "source=" + source.source
                    + " request/negotiated/SPS=1280x720; stable rendered video; cache="
                    + videoSizeProfile.cacheable + "; visual content needs user verification");
            return;
        }
        // Any value other than 1 or 2 means keep sampling.
        if (decision != VideoSizeCompatibility.RETRY_COMPATIBLE) return;
        SessionService currentService = service;
        MainActivity currentActivity = activity.get();
        // The retry needs a live service, an activity, and that activity's agreement to prepare;
        // if any is missing nothing is retried and no log is written.
        if (currentService == null || currentActivity == null
                || !currentActivity.prepareVideoSizeCompatibility(source)) return;
        logs.add("VIDEO_SIZE_COMPATIBILITY_RETRY", "source=" + source.source
                + " selected=" + videoSizeAttempt.originalWidth + "x"
                + videoSizeAttempt.originalHeight
                + " negotiated=" + source.negotiatedWidth() + "x"
                + source.negotiatedHeight()
                + " SPS=" + source.actualWidth() + "x" + source.actualHeight()
                + "; one compatibility retry; selection retained");
        currentService.retryVideoSize(source);
    }

    synchronized boolean recoverVideoSizeCompatibility(String reason) {
        // Only after the session has ended, with an attempt still recorded and the resolution
        // revision unchanged since it began.
        if (session != null || videoSizeAttempt == null
                || settings.resolutionRevision() != videoSizeRevision) return false;
        // First choice: keep the compatible size and try one fresh connection; this depends on
        // whether the format was negotiated. Otherwise the original request is recovered once and
        // the compatibility cache for the source is cleared.
        if (videoCompatibility.retryTransport(videoSizeAttempt, reason, videoSizeFormatAccepted)) {
            logs.add("VIDEO_SIZE_TRANSPORT_RETRY", "source=" + activeSource
                    + " reason=" + reason
                    + "; format not negotiated; retain compatible size for one fresh connection");
            MainActivity current = activity.get();
            if (current != null) current.prepareVideoSizeRecovery();
            return true;
        }
        if (!videoCompatibility.recoverOriginal(videoSizeAttempt, reason)) return false;
        settings.clearVideoCompatibility(activeSource);
        logs.add("VIDEO_SIZE_ORIGINAL_RECOVERY", "source=" + activeSource
                + " reason=" + reason
                + "; discard compatibility cache and retry original request once");
        MainActivity current = activity.get();
        if (current != null) current.prepareVideoSizeRecovery();
        // True tells the caller a recovery connection has been prepared; false means the end
        // stands.
        return true;
    }

    /**
     * The user's stop (the screen's, the browser's end): SessionService's when it runs; else a
     * start still on its way is outdated by the new generation.
     */
    void stopRequested(String reason) {
        SessionService running = service;
        if (running != null) running.stopRequested(reason);
        else {
            wantSession = false;
            connectionGeneration++;
            stopSession(reason);
        }
    }
    public synchronized void stopSession(String reason) {
        // Only explicit user stops, exits and task removal turn off discovery; other reasons leave
        // it as configured.
        if ("USER_STOP".equals(reason) || "USER_EXIT".equals(reason)
                || "TASK_REMOVED".equals(reason)) carPlay.setDiscoveryEnabled(false);
        audioDiagnostics.release();
        // Posted because screenAwake is used on the main looper, and this method may run on
        // another thread.
        main.post(() -> screenAwake.release());
        // Set before closing the socket, so the probe loop sees the flag when its connect fails
        // and stops instead of trying the next port.
        probeCancelled = true;
        Socket socket = probeSocket;
        if (socket != null) try { socket.close(); } catch (IOException ignored) { }
        LoopbackSession current = session;
        if (current != null) {
            carPlay.detach(current);
            // Only closes the session; session is cleared by its terminal callback, not here.
            current.close(reason);
        }
        VideoDecoder test = selfDecoder;
        selfTestRunning = false;
        // The decoder is closed on its own thread so this synchronized method does not block on
        // decoder teardown.
        if (test != null) new Thread(test::close, "mvp-self-test-stop").start();
    }
    private void refreshScreenAwake() {
        // Keeps the screen awake only while a live activity decides so; with no activity or a
        // destroyed one the hold is released.
        main.post(() -> {
            MainActivity current = activity.get();
            if (current != null && !current.isDestroyed()) current.syncScreenAwake();
            else screenAwake.release();
        });
    }
    public void setSurface(Surface value) {
        // Stored so later sessions get the surface too, and pushed to any current session and
        // self-test decoder; a null value is passed on unchanged.
        surface = value;
        LoopbackSession current = session;
        if (current != null) current.surface(value);
        VideoDecoder decoder = selfDecoder;
        if (decoder != null) decoder.surface(value);
    }
    public void diagnostic(String code, String detail) {
        // Queued on the worker thread so callers do not block on logging and entries stay in order
        // with probe output.
        jobs.execute(() -> logs.add(code, detail));
    }
}
