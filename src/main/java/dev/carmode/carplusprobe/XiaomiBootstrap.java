/*
 * Checks that two installed packages and an exported entry activity are usable, then publishes a
 * one-shot launch request that a foreground Activity must take with takeLaunch and open, while the
 * calling thread waits on that request for up to 60 seconds. After the entry has opened, repeated
 * checkWaiting calls may publish one recovery launch and later settle it. connected and close
 * withdraw and cancel any outstanding request. All request state changes happen under launchLock,
 * which each NativeLaunch shares, so that opening, cancelling and the allow check cannot
 * interleave. Closing, the running supplier turning false, or thread interruption makes every
 * checkpoint throw XIAOMI_CANCELLED.
 */
package dev.carmode.carplusprobe;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Orchestrates visible stock CarWith startup. */
public final class XiaomiBootstrap implements AutoCloseable {
    public static final String HOST = "com.miui.carlink";
    public static final String PLUGIN = "com.baidu.carlife.xiaomi";
    /** Minimum time after the entry opened before one recovery launch may be requested. */
    static final long RECOVERY_DELAY_MS = 3_000;
    private static final ComponentName ENTRY =
            new ComponentName(HOST, HOST + ".castfwk.usb.CarlifeAdbActivity");

    public interface Events { void log(String event, String fields); }

    public static final class Failure extends Exception {
        public final String code;

        Failure(String code) {
            super(code);
            this.code = code;
        }

        Failure(String code, Throwable cause) {
            super(code, cause);
            this.code = code;
        }
    }

    /**
     * One-shot handoff between the waiting thread and the Activity. The latch is released once a
     * launch attempt, a refusal or a cancel finishes, and launched is true only if startActivity
     * returned normally before any cancel.
     */
    public static final class NativeLaunch {
        private final BooleanSupplier allowed;
        private final Object launchLock;
        private final CountDownLatch done = new CountDownLatch(1);
        private boolean attempted, cancelled;
        private volatile boolean launched;

        NativeLaunch(BooleanSupplier allowed, Object launchLock) {
            this.allowed = allowed;
            this.launchLock = launchLock;
        }

        /** Call from a visible Activity's UI thread. */
        public boolean open(Activity activity) {
            synchronized (launchLock) {
                // A second open on the same request returns false and leaves the outcome of the
                // first call unchanged.
                if (attempted) return false;
                // A refusal still releases the latch, so the waiter fails at once instead of
                // running to the timeout.
                if (cancelled || !allowed.getAsBoolean()) {
                    complete(false);
                    return false;
                }
                attempted = true;
                try {
                    activity.startActivity(new Intent().setComponent(ENTRY));
                } catch (RuntimeException e) {
                    complete(false);
                    throw e;
                }
                complete(true);
                return true;
            }
        }

        private void complete(boolean value) {
            // This can run more than once, for example open and then cancel. A later cancel turns
            // launched back to false, so callers must read launched before they cancel.
            launched = value && !cancelled;
            done.countDown();
        }

        void cancel() {
            synchronized (launchLock) {
                cancelled = true;
                complete(false);
            }
        }
    }

    private final Context context;
    private final BooleanSupplier running;
    private final Events events;
    private final boolean recentlyClosed;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * pending holds a request the Activity has not taken yet. requested holds the same request
     * until it is settled or withdrawn.
     */
    private final AtomicReference<NativeLaunch> pending = new AtomicReference<>();
    private final AtomicReference<NativeLaunch> requested = new AtomicReference<>();
    private final Object launchLock = new Object();
    /**
     * Stays -1 until the first entry open succeeds, and recovery is never requested before that.
     */
    private long entryOpenedAt = -1;
    /**
     * Both flags are read and written under launchLock, including inside the allow supplier that
     * NativeLaunch.open calls while holding the lock.
     */
    private boolean recoveryUsed, transportConnected;
    private volatile String detail = "正在检查小米 CarWith 与原厂 CarLife";

    public XiaomiBootstrap(Context context, Events events, BooleanSupplier running) {
        this(context, events, running, false);
    }

    public XiaomiBootstrap(Context context, Events events, BooleanSupplier running,
            boolean recentlyClosed) {
        this.context = context.getApplicationContext();
        this.events = events;
        this.running = running;
        this.recentlyClosed = recentlyClosed;
    }

    private void check() throws Failure {
        if (closed.get() || !running.getAsBoolean() || Thread.currentThread().isInterrupted())
            throw new Failure("XIAOMI_CANCELLED");
    }

    public String detail() { return detail; }

    /** Consume an unstarted bounded launch request; the owning orchestrator opens it from its Activity. */
    public NativeLaunch takeLaunch() {
        // getAndSet hands each request to at most one caller. A closed or stopped bootstrap
        // returns null and leaves the request in place.
        return !closed.get() && running.getAsBoolean() ? pending.getAndSet(null) : null;
    }

    public void prepare() throws Exception {
        check();
        PackageManager pm = context.getPackageManager();
        try {
            // A missing package raises NameNotFoundException, which the catch below maps to
            // XIAOMI_COMPONENT_MISSING.
            for (String p : new String[]{HOST, PLUGIN}) {
                PackageInfo info = pm.getPackageInfo(p, 0);
                if (info.applicationInfo == null || !info.applicationInfo.enabled)
                    throw new Failure("XIAOMI_COMPONENT_DISABLED");
                events.log("XIAOMI_COMPONENT_VERSION", p + " version=" + info.versionName
                        + " code=" + info.getLongVersionCode());
            }
            ActivityInfo a = pm.getActivityInfo(ENTRY, 0);
            if (!a.enabled || !a.applicationInfo.enabled || !a.exported)
                throw new Failure("XIAOMI_COMPONENT_NOT_ACCESSIBLE");
            // A declared permission is enforced only when it is non-empty and this app does not
            // hold it.
            if (a.permission != null && !a.permission.isEmpty()
                    && context.checkSelfPermission(a.permission) != PackageManager.PERMISSION_GRANTED)
                throw new Failure("XIAOMI_COMPONENT_PERMISSION_DENIED");
        } catch (PackageManager.NameNotFoundException e) {
            throw new Failure("XIAOMI_COMPONENT_MISSING", e);
        } catch (SecurityException e) {
            throw new Failure("XIAOMI_COMPONENT_PERMISSION_DENIED", e);
        }
        detail = "等待打开原厂 CarWith；如有协议或权限提示，请按原厂页面确认";
        NativeLaunch launch = new NativeLaunch(
                () -> !closed.get() && running.getAsBoolean() && !transportConnected, launchLock);
        // Checking again under the lock means a close that has already run cannot be followed by a
        // newly published request.
        synchronized (launchLock) {
            check();
            requested.set(launch);
            pending.set(launch);
        }
        events.log("XIAOMI_ENTRY_REQUESTED",
                "foreground Activity must launch stock entry; original packages retained");
        try {
            long deadline = SystemClock.elapsedRealtime() + 60_000;
            // The 100 ms poll lets check notice cancellation quickly, and the 60-second deadline
            // bounds the total wait.
            while (!launch.done.await(100, TimeUnit.MILLISECONDS)) {
                check();
                if (SystemClock.elapsedRealtime() >= deadline)
                    throw new Failure("XIAOMI_UI_TIMEOUT");
            }
            check();
            // Read before the finally block's cancel, which would otherwise reset launched.
            if (!launch.launched) throw new Failure("XIAOMI_UI_LAUNCH_FAILED");
            entryOpenedAt = SystemClock.elapsedRealtime();
            detail = "等待 CarWith 本机服务；请完成原厂提示后返回 CarMode";
            events.log("XIAOMI_ENTRY_OPENED",
                    "ordinary app UID; stock entry owns consent and startup; no ADB transport");
        } finally {
            // compareAndSet clears only this request, so a newer one published by checkWaiting is
            // not removed. cancel releases the latch if the request was never opened.
            pending.compareAndSet(launch, null);
            requested.compareAndSet(launch, null);
            launch.cancel();
        }
    }

    /** Settle a finished recovery launch, or request one recovery launch after a recent local disconnect. */
    public void checkWaiting() throws Failure {
        check();
        synchronized (launchLock) {
            if (transportConnected) return;
            NativeLaunch r = requested.get();
            if (r != null) {
                // A zero count means the Activity finished its attempt. A nonzero count means the
                // request is still outstanding, and the method returns without publishing another.
                if (r.done.getCount() == 0) {
                    boolean opened = r.launched;
                    pending.compareAndSet(r, null);
                    requested.compareAndSet(r, null);
                    // launched has already been copied into opened, because cancel would clear it.
                    r.cancel();
                    if (!opened) throw new Failure("XIAOMI_UI_LAUNCH_FAILED");
                    detail = "等待 CarWith 本机服务；请完成原厂提示后返回 CarMode";
                    events.log("XIAOMI_ENTRY_RECOVERY_OPENED",
                            "one ordinary-entry retry after recent local disconnect; original CMD deadline retained");
                }
                return;
            }
            // Recovery needs recentlyClosed, an unused recovery and an opened entry at least
            // RECOVERY_DELAY_MS old. For example, if the entry opened at 10000 ms, a call at 12500
            // ms returns, while a call at 13000 ms publishes the request.
            if (!recentlyClosed || recoveryUsed || entryOpenedAt < 0
                    || SystemClock.elapsedRealtime() - entryOpenedAt < RECOVERY_DELAY_MS) return;
            check();
            // Set before publishing, so at most one recovery launch is requested for each
            // instance.
            recoveryUsed = true;
            NativeLaunch launch = new NativeLaunch(
                    () -> !closed.get() && running.getAsBoolean() && !transportConnected, launchLock);
            requested.set(launch);
            pending.set(launch);
            detail = "正在等待上次原厂连接释放，并恢复连接";
            events.log("XIAOMI_ENTRY_RECOVERY_REQUESTED",
                    "recent local transport closed; no CMD yet; retry stock entry once from visible Activity");
        }
    }

    public void connected() {
        synchronized (launchLock) {
            // Once connected, the allow supplier refuses any later open, and checkWaiting returns
            // immediately.
            transportConnected = true;
            pending.set(null);
            NativeLaunch n = requested.getAndSet(null);
            if (n != null) n.cancel();
        }
    }

    @Override
    public void close() {
        synchronized (launchLock) {
            // compareAndSet makes repeated close calls no-ops. Cancelling under the lock wakes a
            // prepare that is waiting on the latch.
            if (!closed.compareAndSet(false, true)) return;
            pending.set(null);
            NativeLaunch n = requested.getAndSet(null);
            if (n != null) n.cancel();
        }
    }
}
