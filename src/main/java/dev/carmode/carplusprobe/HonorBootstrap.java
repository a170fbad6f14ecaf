/*
 * Finds an enabled, exported entry Activity in the host package after confirming that both the
 * host and plugin packages are installed and enabled. It then hands the launch to a foreground
 * Activity as a one-shot NativeLaunch. In manual mode prepare() publishes the request through
 * pending and requested, then blocks until an Activity calls open() or the guide timeout passes.
 * In automatic mode prepare() only records the entry, and guide() creates a request on demand.
 * Afterwards checkWaiting() must be polled to enforce the deadlines, while connected() and close()
 * cancel any outstanding request under the shared launchLock.
 */
package dev.carmode.carplusprobe;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Opens only an exported public Honor entry Activity from an ordinary app process. */
public final class HonorBootstrap implements AutoCloseable {
    public static final String HOST = "com.hihonor.auto";
    public static final String PLUGIN = "com.baidu.carlife.honor";
    /**
     * The array order is the preference order: entry() returns the first candidate that is
     * enabled, exported and not guarded by a permission this app lacks.
     */
    private static final String[] ENTRIES = {
            HOST + ".settings.ManagerActivity",
            HOST + ".SupportCarListActivity",
    };
    public static final long CONNECT_TIMEOUT_MS = 120_000;

    /** Whether the class name is one of the known public entry Activities. */
    static boolean publicEntry(String className) {
        // The match is exact; the guide Activity calls this to reject any component outside this
        // list before starting it.
        for (String entry : ENTRIES) if (entry.equals(className)) return true;
        return false;
    }

    public interface Events { void log(String code, String detail); }
    public static final long GUIDE_TIMEOUT_MS = 60_000;

    public static final class Failure extends Exception {
        public final String code;
        Failure(String code) { super(code); this.code = code; }
        Failure(String code, Throwable cause) { super(code, cause); this.code = code; }
    }

    /** The platform entry is real, but Activity creation and user actions remain external. */
    public static final class NativeLaunch {
        private final ComponentName entry;
        private final String versions;
        private final Events events;
        private final BooleanSupplier allowed;
        private final Object launchLock;
        /**
         * complete() may run several times, but only the first countDown has an effect, so waiters
         * only learn that some outcome was reached and then read launched.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * attempted and cancelled are plain fields because they are only read or written while
         * holding launchLock.
         */
        private boolean attempted;
        private boolean cancelled;
        private volatile boolean launched;
        private volatile boolean restored;

        NativeLaunch(ComponentName entry, String versions, Events events, BooleanSupplier allowed,
                     Object launchLock) {
            this.entry = entry; this.versions = versions; this.events = events;
            this.allowed = allowed; this.launchLock = launchLock;
        }

        /**
         * Returns true once the handoff has started, either by restoring an existing guide task or
         * by starting a new one. A call that is refused because of cancellation, closing, stopping
         * or an existing connection completes the latch as a failure but does not mark the
         * attempt.
         */
        public boolean open(Activity activity) {
            synchronized (launchLock) {
                if (attempted) return false;
                if (cancelled || !allowed.getAsBoolean()) { complete(false); return false; }
                attempted = true;
                try {
                    restored = HonorGuideActivity.open(activity, entry, versions, events);
                    complete(true);
                    return true;
                } catch (RuntimeException e) {
                    // A platform exception is terminal; dispatch must not restart the handoff.
                    complete(false);
                    throw e;
                }
            }
        }

        private void complete(boolean success) {
            // Each cancel() rewrites this as false, so launched must be read before any later
            // cancel of the same launch.
            launched = success && !cancelled; done.countDown();
        }
        void cancel() {
            synchronized (launchLock) { cancelled = true; complete(false); }
        }
    }

    private final Context context;
    private final Events events;
    private final BooleanSupplier running;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean started = new AtomicBoolean();
    private final boolean automatic;
    /**
     * Stays true in automatic mode until guide() or connected() clears it; while it is true,
     * checkWaiting() imposes no timeout.
     */
    private volatile boolean passiveWait;
    /**
     * takeLaunch() hands pending to one caller only, through getAndSet. requested keeps the same
     * launch so that checkWaiting(), connected() and close() can still inspect or cancel it after
     * pickup.
     */
    private final AtomicReference<NativeLaunch> pending = new AtomicReference<>();
    private final AtomicReference<NativeLaunch> requested = new AtomicReference<>();
    private final Object launchLock = new Object();
    private volatile ComponentName nativeEntry;
    /**
     * Zero means the deadline is unset; checkWaiting() reads a zero connectDeadline as the UI
     * never having opened.
     */
    private volatile long connectDeadline, guideDeadline;
    private volatile boolean transportConnected;
    private volatile String detail = "正在准备接收并打开荣耀原厂连接向导";
    /**
     * entry() appends one "package:code;" pair per package, for example
     * "com.hihonor.auto:120;com.baidu.carlife.honor:30;". The guide Activity compares this string
     * to detect a changed component.
     */
    private String componentVersions = "";

    public HonorBootstrap(Context context, Events events, BooleanSupplier running) {
        this(context, events, running, false);
    }

    public HonorBootstrap(Context context, Events events, BooleanSupplier running, boolean automatic) {
        this.context = context.getApplicationContext(); this.events = events;
        this.running = running; this.automatic = automatic;
        this.passiveWait = automatic;
        if (automatic) detail = "正在等待荣耀原厂连接；也可点击“开始连接”打开原厂向导";
    }

    /**
     * Closing, the running supplier turning false and thread interruption all end up as the same
     * HONOR_CANCELLED failure.
     */
    private void check() throws Failure {
        if (closed.get() || !running.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new Failure("HONOR_CANCELLED");
        }
    }

    public String detail() { return detail; }
    public boolean awaiting() { return passiveWait && !transportConnected && !closed.get() && running.getAsBoolean(); }

    public NativeLaunch takeLaunch() {
        return closed.get() || !running.getAsBoolean() ? null : pending.getAndSet(null);
    }

    private ComponentName entry() throws Failure {
        check();
        PackageManager packages = context.getPackageManager();
        try {
            // The host is checked before the plugin, so a missing plugin fails only after the host
            // version has been logged and appended.
            for (String name : new String[]{HOST, PLUGIN}) {
                PackageInfo info = packages.getPackageInfo(name, 0);
                if (info.applicationInfo == null || !info.applicationInfo.enabled) {
                    throw new Failure("HONOR_COMPONENT_DISABLED");
                }
                events.log("HONOR_COMPONENT_VERSION", name + " version=" + info.versionName
                        + " code=" + info.getLongVersionCode());
                componentVersions += name + ":" + info.getLongVersionCode() + ";";
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new Failure("HONOR_COMPONENT_MISSING", e);
        } catch (SecurityException e) {
            throw new Failure("HONOR_COMPONENT_PERMISSION_DENIED", e);
        }
        // Candidates that are disabled, unexported or guarded by an ungranted permission are
        // skipped.
        for (String className : ENTRIES) {
            ComponentName name = new ComponentName(HOST, className);
            try {
                ActivityInfo activity = packages.getActivityInfo(name, 0);
                if (!activity.enabled || activity.applicationInfo == null
                        || !activity.applicationInfo.enabled || !activity.exported) continue;
                if (activity.permission != null && !activity.permission.isEmpty()
                        && context.checkSelfPermission(activity.permission) != PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                return name;
            } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
                // A missing or inaccessible entry falls through to the next candidate.
            }
        }
        throw new Failure("HONOR_COMPONENT_NOT_ACCESSIBLE");
    }

    public void prepare() throws Exception {
        check();
        // Rejecting a repeat call keeps componentVersions from being appended twice and the
        // request from being published twice.
        if (!started.compareAndSet(false, true)) throw new Failure("HONOR_PREPARATION_REPEATED");
        ComponentName entry = entry();
        nativeEntry = entry;
        if (automatic) {
            check();
            events.log("HONOR_AUTO_WAIT", "receiver waiting without opening stock UI; "
                    + "OEM saved-vehicle auto-connect and actual Bluetooth reconnection are controlled by the user");
            return;
        }
        NativeLaunch launch = newRequest(entry);
        long deadline = SystemClock.elapsedRealtime() + GUIDE_TIMEOUT_MS;
        // Because publishing and the fresh check share launchLock with close(), close() either
        // runs first, so check() throws, or runs afterwards and cancels this launch.
        synchronized (launchLock) {
            check();
            requested.set(launch);
            pending.set(launch);
        }
        events.log("HONOR_ENTRY_REQUESTED", "receiver armed; foreground Activity may restore "
                + "our guide task or open " + entry + " once; stock UI owns WLAN/Bluetooth/confirmation");
        try {
            // Polling every 100 ms lets cancellation and the 60 s guide deadline be noticed,
            // roughly 600 polls at most.
            while (!launch.done.await(100, TimeUnit.MILLISECONDS)) {
                check();
                if (SystemClock.elapsedRealtime() >= deadline) throw new Failure("HONOR_UI_TIMEOUT");
            }
            check();
            // launched is read here, before the finally block's cancel() resets it to false.
            if (!launch.launched) throw new Failure("HONOR_UI_LAUNCH_FAILED");
            connectDeadline = SystemClock.elapsedRealtime() + CONNECT_TIMEOUT_MS;
            launched(launch);
        } finally {
            // The slots are cleared only if they still hold this launch, and the launch is then
            // cancelled. Any open() arriving late therefore returns false instead of starting the
            // stock UI.
            pending.compareAndSet(launch, null); requested.compareAndSet(launch, null); launch.cancel();
        }
    }

    private NativeLaunch newRequest(ComponentName entry) {
        return new NativeLaunch(entry, componentVersions, events,
                () -> !closed.get() && !transportConnected && running.getAsBoolean(), launchLock);
    }

    private void launched(NativeLaunch launch) {
        detail = launch.restored
                ? "已恢复荣耀原厂向导；按当前页面完成连接确认，随后自动返回 CarMode"
                : "已在后台等待接收；请选择无线 WLAN，完成蓝牙及原厂连接确认，随后自动返回 CarMode";
        events.log("HONOR_ENTRY_OPENED", "ordinary app UID; waiting up to "
                + (CONNECT_TIMEOUT_MS / 1000) + "s for stock startup; no accessibility/ADB dependency");
    }

    /**
     * Returns null unless this is automatic mode and the receiver is still passively waiting with
     * a known entry. Clearing passiveWait switches checkWaiting() to tracking this launch against
     * guideDeadline.
     */
    public NativeLaunch guide() throws Failure {
        synchronized (launchLock) {
            check();
            if (!automatic || !passiveWait || transportConnected || nativeEntry == null) return null;
            NativeLaunch launch = newRequest(nativeEntry);
            requested.set(launch); guideDeadline = SystemClock.elapsedRealtime() + GUIDE_TIMEOUT_MS;
            passiveWait = false; detail = "正在打开荣耀原厂连接向导";
            events.log("HONOR_MANUAL_GUIDE_REQUESTED", "user chose stock guide on the current passive receiver");
            return launch;
        }
    }

    /**
     * After this runs, checkWaiting() returns at once and any launch not yet opened is refused.
     */
    public void connected() {
        synchronized (launchLock) {
            transportConnected = true; passiveWait = false;
            pending.set(null); NativeLaunch launch = requested.getAndSet(null);
            if (launch != null) launch.cancel();
        }
    }

    public void checkWaiting() throws Failure {
        check();
        if (transportConnected) return;
        if (automatic) {
            if (passiveWait) return;
            // connectDeadline is set only once, so this branch keeps running until the guide
            // launch completes. It then starts the 120 s connect window.
            if (connectDeadline == 0) {
                NativeLaunch launch = requested.get();
                if (launch == null) throw new Failure("HONOR_UI_NOT_OPENED");
                if (launch.done.getCount() != 0) {
                    if (SystemClock.elapsedRealtime() >= guideDeadline) {
                        launch.cancel(); throw new Failure("HONOR_UI_TIMEOUT");
                    }
                    return;
                }
                if (!launch.launched) throw new Failure("HONOR_UI_LAUNCH_FAILED");
                connectDeadline = SystemClock.elapsedRealtime() + CONNECT_TIMEOUT_MS;
                launched(launch);
            }
        }
        // In manual mode prepare() sets connectDeadline, so zero here means no launch ever
        // succeeded.
        if (connectDeadline == 0) throw new Failure("HONOR_UI_NOT_OPENED");
        if (SystemClock.elapsedRealtime() >= connectDeadline) throw new Failure("HONOR_CMD_TIMEOUT");
    }

    /**
     * Returns true only for the five listed peer, transport and video codes; any other code,
     * including null, gives false.
     */
    static boolean resumeAfter(String code) {
        return "PEER_EOF".equals(code) || "PEER_TIMEOUT".equals(code)
                || "TRANSPORT_FAILED".equals(code) || "VIDEO_TIMEOUT".equals(code)
                || "FIRST_VIDEO_TIMEOUT".equals(code);
    }

    @Override public void close() {
        synchronized (launchLock) {
            // Only the first close() clears and cancels; later calls return immediately.
            if (!closed.compareAndSet(false, true)) return;
            pending.set(null); NativeLaunch launch = requested.getAndSet(null);
            if (launch != null) launch.cancel();
        }
    }
}
