/*
 * Keeps app.projection's browser entry running as a foreground service for as long as
 * app.browserIntent, the browser setting and the generation number all agree. Each accepted start
 * binds the service to the generation carried in its intent. A monitor on the main looper then
 * runs once a second: it stops the service as soon as that binding goes stale, and otherwise
 * refreshes the notification text from projection state. A STOP action, task removal or
 * destruction that still matches the generation clears app.browserIntent, bumps
 * app.browserGeneration and stops the projection, so an older intent can never end a newer
 * session.
 */
package dev.carmode.carplusprobe;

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

public final class ProjectionService extends Service {
  private ProbeApplication app;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A value of -1 means no start has been accepted yet; onStartCommand tests generation < 0 to
   * decide whether a rejected start should stop the service.
   */
  private long generation = -1;
  /**
   * Holds the last text that was posted, so the monitor only re-notifies when the text changes.
   */
  private String notice = "";
  private final Runnable monitor = new Runnable() {
    @Override public void run() {
      // Returning without reposting ends the loop once this service's session is no longer
      // current.
      if (!current()) { stopSelf(); return; }
      app.projection.checkNetwork();
      String next = app.projection.startPending()
        ? "请点此继续手机车联连接" : app.projection.decoded()
          ? "正在车机浏览器投屏" : "网页入口已开启，打开手机显示的地址";
      if (!next.equals(notice)) {
        notice = next;
        // Id 3 is the foreground notification's id, so the notification is updated in place.
        getSystemService(NotificationManager.class).notify(3, notification());
      }
      main.postDelayed(this, 1000);
    }
  };

  @Override public IBinder onBind(Intent intent) { return null; }
  /**
   * Any bump of app.browserGeneration alone makes this false for a service bound to the older
   * value.
   */
  private boolean current() { return app.browserIntent && app.settings.browser() && generation == app.browserGeneration; }

  @Override public void onCreate() {
    super.onCreate();
    app = (ProbeApplication) getApplication();
    getSystemService(NotificationManager.class).createNotificationChannel(
      new NotificationChannel("projection", "浏览器投屏", NotificationManager.IMPORTANCE_LOW));
  }

  private Notification notification() {
    PendingIntent open = PendingIntent.getActivity(this, 30,
      new Intent(this, MainActivity.class).setAction("BROWSER_MANAGEMENT")
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // The stop action carries this service's generation, so a button on a stale notification is
    // ignored once a newer session exists.
    PendingIntent stop = PendingIntent.getService(this, 31,
      new Intent(this, ProjectionService.class).setAction("STOP").putExtra("generation", generation),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, "projection").setSmallIcon(R.drawable.ic_stat_carmode)
      .setContentTitle("CarMode · 浏览器投屏").setContentText(notice).setContentIntent(open).setOngoing(true)
      .addAction(new Notification.Action.Builder(null, "停止浏览器接入", stop).build()).build();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) { stopSelf(startId); return START_NOT_STICKY; }
    // An absent extra reads as -2, which is distinct from the -1 meaning "unbound".
    long requested = intent.getLongExtra("generation", -2);
    if ("STOP".equals(intent.getAction())) {
      // Only a stop for the current generation acts; the increment invalidates every other pending
      // start and stop and fails current() in the monitor.
      if (requested == app.browserGeneration) {
        app.browserIntent = false;
        app.browserGeneration++;
        app.projection.stop();
        stopSelf();
      }
      return START_NOT_STICKY;
    }
    if (!app.settings.browser() || !app.browserIntent || requested != app.browserGeneration) {
      // A rejected start stops the service only when it has no live, current session of its own.
      if (generation < 0 || !current()) stopSelf(startId);
      return START_NOT_STICKY;
    }
    generation = requested;
    try {
      notice = "网页入口已开启，打开手机显示的地址";
      // Foreground comes first, then the projection starts; removing before posting keeps a single
      // monitor loop across repeated starts.
      startForeground(3, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      app.projection.start();
      main.removeCallbacks(monitor);
      main.post(monitor);
    } catch (Exception | LinkageError failure) {
      app.projection.error("浏览器接入启动失败：" + failure.getClass().getSimpleName() + "；请检查8787端口或系统限制");
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  @Override public void onTaskRemoved(Intent root) {
    // Ends only the session this service owns; after a STOP, the generation has already moved on.
    if (generation == app.browserGeneration) {
      app.browserIntent = false;
      app.browserGeneration++;
      app.projection.stop();
    }
    stopSelf();
  }

  @Override public void onDestroy() {
    main.removeCallbacks(monitor);
    // The same guard as onTaskRemoved, so a session already ended elsewhere is not stopped twice.
    if (generation == app.browserGeneration) {
      app.browserIntent = false;
      app.browserGeneration++;
      app.projection.stop();
    }
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
