/*
 * Foreground service that keeps one connection session running for the application's current
 * connection generation and decides whether it restarts. onStartCommand() accepts only requests
 * whose generation matches app.connectionGeneration, enters the foreground and posts the connect
 * runnable on the main handler; ended() later either schedules connect again with a delay or calls
 * stopRequested(). stopRequested() and onDestroy() bump the shared generation, which turns every
 * connect or ended callback still queued into a no-op. A status runnable refreshes the
 * notification every second, and the microphone owner token decides whether the microphone
 * foreground type is claimed.
 */
package dev.carmode.carplusprobe;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;

import io.github.lantevik.cardeck.CarPlayOutput;

import java.util.Arrays;

public final class SessionService extends Service {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "session";
    private final Handler main = new Handler(Looper.getMainLooper());
    private ProbeApplication app;
    private boolean desired;
    private boolean reconnectRequested;
    private boolean destroyed;
    private int rounds;
    /**
     * -1 means this service has not yet accepted any request; onStartCommand uses that to decide
     * whether a stale request can be ignored.
     */
    private long generation = -1L;
    /**
     * The last* fields are the previous status tick's clock and CPU readings, used to report
     * deltas.
     */
    private long lastStatusElapsed;
    private long lastStatusUptime;
    private long lastProcessCpu;
    private long lastMainCpu;
    /**
     * Token of whoever started the microphone; only that same object can end it.
     */
    private Object microphoneOwner;
    /**
     * Reschedules itself every second until the service is destroyed.
     */
    private final Runnable status = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            if (app.settings.carPlay()) measureCarPlayServiceDelay();
            else lastStatusElapsed = 0L;
            notifyStatus();
            main.postDelayed(this, 1_000);
        }
    };
    /**
     * Runs after a delay, so every condition is checked again; for example, a stopRequested() in
     * the meantime bumps connectionGeneration and this call does nothing.
     */
    private final Runnable connect = () -> {
        if (destroyed || !desired || !app.wantSession || generation != app.connectionGeneration
                || app.session != null) {
            return;
        }
        reconnectRequested = false;
        // A failed start is final only if no session exists; an empty failure text is reported as
        // BUSY.
        if (!app.startSession() && app.session == null) {
            stopRequested(app.connectionFailure.isEmpty() ? "BUSY" : app.connectionFailure);
        }
    };

    private void measureCarPlayServiceDelay() {
        long elapsed = SystemClock.elapsedRealtime();
        long awake = SystemClock.uptimeMillis();
        long processCpu = Process.getElapsedCpuTime();
        long mainCpu = SystemClock.currentThreadTimeMillis();
        long tickGap = elapsed - lastStatusElapsed;
        // The first tick only sets the baseline. Since ticks are scheduled 1000 ms apart, a gap of
        // 5000 ms or more means the main thread stalled; for example, ticks at 10000 and 16500 log
        // mainTickGapMs=6500. awakeMs uses uptime, which excludes deep sleep, so it shows whether
        // the device slept.
        if (lastStatusElapsed != 0 && tickGap >= 5_000) {
            ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(processInfo);
            PowerManager power = getSystemService(PowerManager.class);
            app.logs.add("CARPLAY_SERVICE_DELAY", "mainTickGapMs=" + tickGap
                    + " awakeMs=" + (awake - lastStatusUptime)
                    + " observedElapsedMs=" + elapsed
                    + " processCpuMs=" + (processCpu - lastProcessCpu)
                    + " mainCpuMs=" + (mainCpu - lastMainCpu)
                    + " processImportance=" + processInfo.importance
                    + " connectedDeviceForeground=" + ((getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE) != 0)
                    + " backgroundRestricted=" + getSystemService(ActivityManager.class).isBackgroundRestricted()
                    + " interactive=" + power.isInteractive()
                    + " idle=" + power.isDeviceIdleMode());
        }
        lastStatusElapsed = elapsed;
        lastStatusUptime = awake;
        lastProcessCpu = processCpu;
        lastMainCpu = mainCpu;
    }

    private int foregroundTypes(boolean microphone) {
        // CarPlay or EasyConn adds the connected-device type to media playback; the microphone
        // type is added only when asked for.
        int types = app.settings.carPlay() || app.settings.easyConn()
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        if (microphone) {
            types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        return types;
    }

    @Override public void onCreate() {
        super.onCreate();
        app = (ProbeApplication) getApplication();
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "连接状态", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        channel.enableVibration(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as an unwanted restart and ends everything; every path returns
        // START_NOT_STICKY.
        if (intent == null) { stopRequested("SERVICE_NULL_INTENT"); return START_NOT_STICKY; }
        if ("STOP_MIC".equals(intent.getAction())) {
            if (app.session != null) app.session.stopMicrophone("USER_NOTIFICATION_STOP");
            return START_NOT_STICKY;
        }
        if ("STOP".equals(intent.getAction())) {
            // When the activity is alive, it runs the disconnect; otherwise the service stops
            // projection and the session itself.
            MainActivity activity = app.activity.get();
            if (activity != null) activity.disconnectFromNotification();
            else {
                app.browserIntent = false;
                app.browserGeneration++;
                app.projection.stop();
                stopService(new Intent(this, ProjectionService.class));
                stopRequested("USER_STOP");
            }
            return START_NOT_STICKY;
        }
        // -2 is the default when the extra is absent.
        long requestedGeneration = intent.getLongExtra("generation", -2L);
        boolean currentRequest = app.wantSession && requestedGeneration == app.connectionGeneration;
        // Once this service owns a generation, a stale request is ignored without going foreground
        // again.
        if (!currentRequest && generation >= 0L) return START_NOT_STICKY;
        try {
            // 即将停止的请求也先进入前台，满足前台服务契约。
            startForeground(NOTIFICATION_ID, notification(), foregroundTypes(microphoneOwner != null));
            // A stale first request has already entered the foreground above and now stops only
            // this start id.
            if (!currentRequest) { stopSelf(startId); return START_NOT_STICKY; }
            generation = requestedGeneration;
            app.service = this;
            // A fresh start or an explicit reconnect resets video-size compatibility and the retry
            // backoff.
            if (!desired || "RECONNECT".equals(intent.getAction())) {
                app.resetVideoSizeCompatibility();
                rounds = 0;
            }
            desired = true;
            app.wantSession = true;
            // Removing before posting keeps a single status loop running.
            main.removeCallbacks(status);
            main.post(status);
            if ("RECONNECT".equals(intent.getAction())) {
                reconnectRequested = true;
                // Stopping the live session leads to ended(), which sees reconnectRequested and
                // retries after 400 ms.
                if (app.session != null) app.stopSession("USER_RECONNECT");
                else {
                    main.removeCallbacks(connect);
                    main.postDelayed(connect, 400);
                }
            } else if (app.session == null) {
                main.removeCallbacks(connect);
                main.post(connect);
            }
        } catch (Exception e) {
            app.stage("FOREGROUND_FAILED", e.getClass().getSimpleName() + ": " + e.getMessage());
            if (currentRequest) stopRequested("FOREGROUND_FAILED");
            else stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    void retryVideoSize(LoopbackSession failed) {
        // Acts only on the current, not-yet-closing session; reconnectRequested makes ended()
        // schedule a 400 ms retry instead of stopping.
        if (destroyed || !desired || failed != app.session || failed.isClosing()) return;
        reconnectRequested = true;
        app.stopSession("VIDEO_SIZE_COMPATIBILITY");
    }

    boolean beginMicrophone(Object owner) {
        if (destroyed || !desired) return false;
        try {
            // The foreground is updated with the microphone type before the owner is recorded; if
            // the platform rejects it, no owner is set and false is returned.
            startForeground(NOTIFICATION_ID, notification(), foregroundTypes(true));
            microphoneOwner = owner;
            return true;
        } catch (RuntimeException e) {
            app.logs.add("MIC_FOREGROUND_FAILED", e.getClass().getSimpleName()
                    + ": " + e.getMessage());
            return false;
        }
    }

    void endMicrophone(Object owner) {
        // An owner that did not begin the microphone, or one already released, is ignored.
        if (microphoneOwner != owner) return;
        microphoneOwner = null;
        if (destroyed || !desired) return;
        try {
            // Drops the microphone type from the foreground while the service is still wanted.
            startForeground(NOTIFICATION_ID, notification(), foregroundTypes(false));
        } catch (RuntimeException e) {
            app.logs.add("MIC_FOREGROUND_RELEASE_FAILED", e.getClass().getSimpleName());
        }
    }

    void ended(String reason, boolean urgentVideoSizeRecovery) {
        // Posted to the main thread; a session end from an older generation is discarded.
        main.post(() -> {
            if (destroyed || generation != app.connectionGeneration) return;
            if (!desired) { stopSelf(); return; }
            boolean videoSizeRetry = urgentVideoSizeRecovery
                    || app.recoverVideoSizeCompatibility(reason);
            if (urgentVideoSizeRecovery) {
                MainActivity activity = app.activity.get();
                if (activity != null) activity.prepareVideoSizeRecovery();
            }
            boolean vivoAutomaticRetry = app.activeSource == SourceProfile.VIVO
                    && app.settings.automatic() && VivoAutoReceive.resumeAfter(reason);
            boolean honorAutomaticRetry = app.activeSource == SourceProfile.HONOR
                    && app.settings.automatic() && HonorBootstrap.resumeAfter(reason);
            // The generic retry list applies only to sources whose automaticRetry() is true; vivo
            // and Honor decide through their own resumeAfter checks.
            boolean automatic = vivoAutomaticRetry || honorAutomaticRetry ||
                    (app.activeSource.automaticRetry() && Arrays.asList(
                    "CONNECT_FAILED", "PEER_EOF", "PEER_TIMEOUT", "VIDEO_TIMEOUT",
                    "FIRST_VIDEO_TIMEOUT", "TRANSPORT_FAILED").contains(reason));
            // Failures that match no retry rule stop the service instead of looping.
            if (!reconnectRequested && !automatic && !videoSizeRetry) {
                app.stage("CONNECTION_STOPPED", reason + "; no automatic retry of authorization/protocol/decode failure");
                stopRequested(reason);
                return;
            }
            // Example: reconnect or video-size retry gives 400 ms; vivo or Honor automatic gives
            // 1500 ms; otherwise rounds 1, 2 and each later round give 1500, 3000 and 5000 ms.
            // rounds is reset only by a new or reconnect start request.
            long delay = reconnectRequested || videoSizeRetry ? 400 : vivoAutomaticRetry
                    || honorAutomaticRetry ? 1_500
                    : (++rounds == 1 ? 1_500 : rounds == 2 ? 3_000 : 5_000);
            // Urgent video-size recovery always waits 1500 ms, and Xiaomi video-size retries wait
            // at least that long.
            if (urgentVideoSizeRecovery) delay = 1_500;
            if (app.activeSource == SourceProfile.XIAOMI
                    && ("VIDEO_SIZE_COMPATIBILITY".equals(reason) || videoSizeRetry)) {
                delay = Math.max(delay, 1_500);
            }
            app.stage("RETRY_WAIT", "reason=" + reason + " delayMs=" + delay + "; user may cancel");
            // Replaces any pending connect so only one attempt is queued.
            main.removeCallbacks(connect);
            main.postDelayed(connect, delay);
        });
    }

    void stopRequested(String reason) {
        // The generation is bumped before the session is stopped, so the ended() callback it
        // causes is discarded instead of starting a retry.
        desired = false;
        app.connectionGeneration++;
        app.wantSession = false;
        reconnectRequested = false;
        main.removeCallbacks(connect);
        app.resetVideoSizeCompatibility();
        app.stopSession(reason);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private Notification notification() {
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 0, 1, 2 and 4 keep the four PendingIntents distinct. Reconnect goes
        // through the activity with the RECONNECT action; disconnect goes straight to this
        // service.
        PendingIntent openIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent reconnectIntent = PendingIntent.getActivity(this, 2,
                new Intent(open).setAction("RECONNECT"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent disconnectIntent = PendingIntent.getService(this, 1,
                new Intent(this, SessionService.class).setAction("STOP"),
                PendingIntent.FLAG_IMMUTABLE);
        LoopbackSession session = app.session;
        String text;
        // Text precedence, lowest to highest: session state, Samsung launch prompt, CarPlay
        // hotspot hint, EasyConn state, microphone notice.
        if (session == null) {
            text = (app.selectedSource() == SourceProfile.VIVO
                    || app.selectedSource() == SourceProfile.HONOR) && app.settings.automatic()
                    ? "等待原厂连接，可返回首页手动开始" : "等待重新连接";
        } else if (session.isClosing()) text = "正在结束连接";
        else if (session.preparingSource() || session.waitingForHonor()) {
            text = session.sourceDetail();
        } else if (session.waitingForCmd()) text = "等待 " + session.source.label + " 确认";
        else if (session.renderCount() > 0) text = session.source == SourceProfile.HONOR
                || session.source == SourceProfile.VIVO ? "收到原厂画面" : "已连接";
        else text = session.connectedChannels() < 7 ? "正在连接" : "请返回 CarMode 等待画面";
        String carPlayGuide = app.settings.carPlay() && session != null
                && !session.isClosing() ? app.carPlay.getHotspotHint() : "";
        if (session != null && !session.isClosing()
                && session.waitingForSamsungCarPlayLaunch()) {
            CarPlayOutput.Phase carPlayPhase = app.carPlay.getPhase();
            text = app.carPlay.hasActiveScreen(session)
                    ? "车机已就绪，点此返回 CarMode 打开三星车联"
                    : carPlayPhase == CarPlayOutput.Phase.WAITING
                    ? "请返回 CarMode 连接车机"
                    : carPlayPhase.getLabel();
        }
        if (!carPlayGuide.isEmpty()) {
            text = carPlayGuide;
        }
        if (session != null && session.easyConn != null && !session.isClosing()) {
            text = session.easyConn.getSent().get() > 0
                    ? "正在向亿连车机转发画面" : session.easyConn.getState();
        }
        if (microphoneOwner != null) {
            String extra = carPlayGuide.isEmpty() ? "" : "\n" + carPlayGuide;
            text = "手机正在收音 · 最长30秒" + extra;
        }
        PendingIntent stopMicIntent = PendingIntent.getService(this, 4,
                new Intent(this, SessionService.class).setAction("STOP_MIC"),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_carmode)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(openIntent)
                .addAction(new Notification.Action.Builder(null, "重新连接", reconnectIntent).build())
                .addAction(new Notification.Action.Builder(null, "断开连接", disconnectIntent).build())
                .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE);
        // Big-text style lets the longer hotspot hint show in full.
        if (!carPlayGuide.isEmpty()) {
            builder.setStyle(new Notification.BigTextStyle().bigText(text));
        }
        if (microphoneOwner != null) {
            builder.addAction(new Notification.Action.Builder(null, "停止收音", stopMicIntent).build());
        }
        return builder.build();
    }

    void notifyStatus() {
        // Only while the session is wanted, so a stopping service does not post the notification
        // again after removing it.
        if (desired) getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification());
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // 荣耀引导任务被移除时不结束会话。
        if (!HonorGuideActivity.isGuideTask(rootIntent)) stopRequested("TASK_REMOVED");
    }

    @Override public void onDestroy() {
        destroyed = true;
        desired = false;
        // Clears both the status loop and any pending connect.
        main.removeCallbacksAndMessages(null);
        if (app.service == this) app.service = null;
        // Tears the session down only if this service still owns the current generation.
        if (generation == app.connectionGeneration) {
            app.connectionGeneration++;
            app.wantSession = false;
            app.resetVideoSizeCompatibility();
            app.stopSession("SERVICE_DESTROYED");
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Started only, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
