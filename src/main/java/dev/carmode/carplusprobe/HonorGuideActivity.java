/*
 * Starts the chosen public host entry from a bridge Activity that sits in this app's own task, so
 * the stock guide pages stack on a task this app can later find, restore or remove. open() first
 * scans the app's tasks. A task rooted at the bridge with matching component versions and a stock
 * guide page on top is brought to front, and every other owned task is removed. Otherwise a new
 * bridge task is started with the entry and versions as extras. The bridge checks the entry
 * against HonorBootstrap's list before starting it. If the bridge regains focus after resuming, it
 * treats the guide as closed and stops a pending Honor session.
 */
package dev.carmode.carplusprobe;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** Host activity whose task is the only task that may be resumed for this guidance. */
public final class HonorGuideActivity extends Activity {
    private static final String ENTRY = "entry", VERSIONS = "versions";
    private static final String WLAN = HonorBootstrap.HOST + ".carlifeplus.connect.wlan.WlanGuideActivity";
    private static final String CHOICES = HonorBootstrap.HOST + ".carlifeplus.settings.CarLifeConnectDescActivity";

    /**
     * Ownership is decided by the component of the task's base intent, not by its top Activity.
     */
    private static boolean owned(ActivityManager.RecentTaskInfo task, Context context) {
        return task != null && task.baseIntent != null
                && new ComponentName(context, HonorGuideActivity.class).equals(task.baseIntent.getComponent());
    }

    static boolean open(Activity current, ComponentName entry, String versions,
                        HonorBootstrap.Events events) {
        try {
            for (ActivityManager.AppTask appTask : current.getSystemService(ActivityManager.class).getAppTasks()) {
                ActivityManager.RecentTaskInfo task = appTask.getTaskInfo();
                if (!owned(task, current)) continue;
                ComponentName top = task.topActivity;
                // If the versions differ, the host or plugin has changed since the task was
                // created, so its pages are not restored.
                boolean stillGuide = new ComponentName(current, HonorGuideActivity.class).equals(task.baseActivity)
                        && versions.equals(task.baseIntent.getStringExtra(VERSIONS)) && top != null
                        && HonorBootstrap.HOST.equals(top.getPackageName())
                        && (WLAN.equals(top.getClassName()) || CHOICES.equals(top.getClassName()));
                if (stillGuide){
                    // Reuse only a task rooted here whose top is still one of the stock guide pages.
                    appTask.moveToFront();
                    events.log("HONOR_GUIDE_RESUMED", "own task=" + task.taskId + " top=" + top.getClassName()
                            + "; restoring the current stock page");
                    return true;
                }
                // Every owned task that cannot be resumed is removed, leaving only the new bridge
                // task once it is started below.
                appTask.finishAndRemoveTask();
                events.log("HONOR_GUIDE_DISCARDED", "own task=" + task.taskId
                        + "; bridge root missing, component version changed or guide no longer resumable");
            }
        } catch (RuntimeException e) {
            events.log("HONOR_GUIDE_RESUME_UNAVAILABLE",
                    e.getClass().getSimpleName() + "; opening public entry");
        }
        current.startActivity(new Intent(current, HonorGuideActivity.class)
                .putExtra(ENTRY, entry.flattenToString()).putExtra(VERSIONS, versions)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        events.log("HONOR_GUIDE_CREATED", "CarMode-owned guide task; public entry=" + entry);
        // Returning false means a new task was created; HonorBootstrap.launched() uses this to
        // choose its status text.
        return false;
    }

    static void finishOwnedTasks(Context context) {
        try {
            for (ActivityManager.AppTask task : context.getSystemService(ActivityManager.class).getAppTasks()) {
                if (owned(task.getTaskInfo(), context)) task.finishAndRemoveTask();
            }
        } catch (RuntimeException e) {
            ((ProbeApplication) context.getApplicationContext()).logs.add("HONOR_GUIDE_CLEANUP_FAILED",
                    e.getClass().getSimpleName());
        }
    }

    /**
     * Only the class name is compared, not the package.
     */
    static boolean isGuideTask(Intent intent) {
        return intent != null && intent.getComponent() != null
                && HonorGuideActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private ProbeApplication app;
    private boolean resumed;
    /**
     * All three conditions are checked, so a pause, a finish or focus moving elsewhere within the
     * 700 ms delay keeps the session alive.
     */
    private final Runnable closed = () -> {
        if (resumed && !isFinishing() && hasWindowFocus()) cancelAndReturn("HONOR_GUIDE_CANCELLED");
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); app = (ProbeApplication) getApplication();
        setContentView(new FrameLayout(this));
        // When the Activity is recreated from saved state, the entry was already started, so it is
        // not started again.
        if (saved != null) return;
        String value = getIntent().getStringExtra(ENTRY);
        // A missing or malformed extra yields a null entry, which the check below rejects.
        ComponentName entry = ComponentName.unflattenFromString(value == null ? "" : value);
        try {
            if (entry == null || !HonorBootstrap.HOST.equals(entry.getPackageName())
                    || !HonorBootstrap.publicEntry(entry.getClassName())) {
                // The rejection is thrown into the local catch so that it follows the same failure
                // path as a failed start.
                throw new SecurityException("unexpected entry");
            }
            startActivity(new Intent().setComponent(entry));
            app.logs.add("HONOR_PUBLIC_ENTRY_OPENED",
                    "ordinary app UID; entry=" + entry + " task=" + getTaskId());
        } catch (RuntimeException e) {
            app.logs.add("HONOR_UI_LAUNCH_FAILED", e.getClass().getSimpleName());
            cancelAndReturn("HONOR_UI_LAUNCH_FAILED");
        }
    }

    @Override protected void onResume() {
        super.onResume(); resumed = true;
        // If this bridge still has focus shortly after resuming, the stock guide was closed.
        main.postDelayed(closed, 700);
    }
    /**
     * Removing the callback on pause means only a continuous resumed period can trigger the closed
     * check.
     */
    @Override protected void onPause() { resumed = false; main.removeCallbacks(closed); super.onPause(); }
    @Override protected void onDestroy() { main.removeCallbacksAndMessages(null); super.onDestroy(); }

    private void cancelAndReturn(String code) {
        LoopbackSession session = app.session;
        // The session is stopped only while the current session is Honor and still preparing or
        // waiting for a command; otherwise the method just returns to the main screen.
        if (session != null && session.source == SourceProfile.HONOR
                && (session.preparingSource() || session.waitingForCmd())) {
            if (app.service != null) app.service.stopRequested(code);
            else app.stopSession(code);
            app.logs.add(code, "stock guide closed; stopped the pending receiver");
        }
        try {
            // The finally block removes the bridge task even if starting MainActivity throws.
            startActivity(new Intent(this, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } finally { finishAndRemoveTask(); }
    }
}
