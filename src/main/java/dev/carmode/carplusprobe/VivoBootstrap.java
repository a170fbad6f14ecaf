/*
 * Confirms that three car-connection packages and their WLAN guide activity are installed, enabled
 * and reachable, reads their status through content providers, and hands native screen launches
 * over to the UI thread. Every provider read goes through read(), which runs one operation at a
 * time on a shared daemon worker, bounds the wait by the preparation deadline, and maps failures
 * to Failure codes. The in-flight read is registered under readLock so close() can cancel it.
 * Launches are published as NativeLaunch objects through pending and requested, and launch()
 * blocks until the UI opens or completes them. prepare() must run first, because it records the
 * observed mode and starts the 60-second deadline that check() enforces.
 */
package dev.carmode.carplusprobe;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.DeadObjectException;
import android.os.SystemClock;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Checks the vivo car components, reads their status providers and opens their native screens. */
public final class VivoBootstrap implements VivoPreparation.Backend, AutoCloseable {
  private static final String HOST = "com.vivo.car.networking",
      LAUNCHER = "com.vivo.carlauncher", PLUGIN = "com.baidu.carlife.vivo";
  private static final Uri STATUS =
      Uri.parse("content://com.vivo.car.networking.screen/car_connect_status"),
      CONSENT = Uri.parse("content://com.vivo.car.networking.screen/is_display_agreed"),
      PLUGIN_STATUS = Uri.parse("content://com.baidu.carlife.vivo.connect.provider");
  /**
   * One worker thread and a queue of capacity one, so at most one read runs and one waits. With
   * AbortPolicy, a further submission throws RejectedExecutionException, which read() reports as
   * VIVO_PROVIDER_BUSY. The thread is a daemon, so a hung provider call does not keep the process
   * alive.
   */
  private static final ThreadPoolExecutor READS = new ThreadPoolExecutor(1, 1, 30,
      TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), task -> {
        Thread t = new Thread(task, "vivo-status-read");
        t.setDaemon(true);
        return t;
      }, new ThreadPoolExecutor.AbortPolicy());

  public interface Events {
    void log(String code, String detail);
  }

  /**
   * One-shot handoff of an intent from the blocked preparation thread to the UI. The done latch
   * wakes launch(), and launched tells it whether the activity was started.
   */
  public static final class NativeLaunch {
    public final Intent intent;
    public final String instruction;
    public final VivoPreparation.Ui ui;
    private final BooleanSupplier allowed;
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Guarded by the instance monitor. launched is volatile because launch() reads it without the
     * lock once the latch has opened.
     */
    private boolean cancelled;
    private volatile boolean launched;

    NativeLaunch(Intent intent, String instruction, VivoPreparation.Ui ui, BooleanSupplier allowed) {
      this.intent = intent;
      this.instruction = instruction;
      this.ui = ui;
      this.allowed = allowed;
    }

    /**
     * Synchronized so cancel() cannot slip in between the allowed check and startActivity. Both
     * branches release the latch, so a waiting launch() always wakes.
     */
    public synchronized boolean open(Activity activity) {
      boolean opened;
      if (!cancelled && allowed.getAsBoolean()) {
        activity.startActivity(intent);
        opened = true;
        complete(true);
      } else {
        opened = false;
        complete(false);
      }
      return opened;
    }

    /**
     * Each call overwrites launched. A cancel() after a successful open sets it back to false, but
     * launch() has already read it by then, because its finally block cancels only after the read.
     */
    public synchronized void complete(boolean opened) {
      launched = opened && !cancelled;
      done.countDown();
    }

    synchronized void cancel() {
      cancelled = true;
      complete(false);
    }
  }

  private final Context context;
  private final Events events;
  private final BooleanSupplier running;
  private final AtomicBoolean closed = new AtomicBoolean();
  /**
   * pending holds the launch waiting to be taken by the UI. requested holds the most recent
   * launch, which is cancelled when it is replaced or on close().
   */
  private final AtomicReference<NativeLaunch> pending = new AtomicReference<>();
  private final AtomicReference<NativeLaunch> requested = new AtomicReference<>();
  /**
   * Guards the pair reading/cancellation together with task submission, so close() sees either a
   * fully registered read or none.
   */
  private final Object readLock = new Object();
  private volatile CancellationSignal cancellation;
  private volatile Future<?> reading;
  private volatile VivoPreparation.Mode mode = VivoPreparation.Mode.WLAN;
  private volatile String detail = "正在检查 vivo 原厂组件";
  private volatile boolean awaiting = true;
  /**
   * Zero means no deadline, as during the wait inside prepare(). Otherwise it is an
   * elapsedRealtime value that check() compares against.
   */
  private long deadline;
  /**
   * Last logged values, so each state log is emitted only when its value changes.
   */
  private String hostSnapshot = "", consentSnapshot = "", pluginSnapshot = "";

  public VivoBootstrap(
      Context context, Events events, BooleanSupplier running) {
    this.context = context.getApplicationContext();
    this.events = events;
    this.running = running;
  }

  /**
   * The deadline is cleared while VivoAutoReceive.awaitReady runs, so only cancellation stops that
   * wait. The 60-second limit starts only after the mode is known.
   */
  public void prepare() throws Exception {
    deadline = 0;
    mode = VivoAutoReceive.awaitReady(this);
    awaiting = false;
    deadline = now() + 60000;
    events.log("VIVO_CONNECTION_MODE", "observed=" + mode.name() + "; manual guide=WLAN");
  }

  public boolean awaiting() {
    return awaiting && !closed.get();
  }

  /**
   * Valid only while still awaiting. The launch's allowed check re-tests awaiting() at open time,
   * so a guide screen is not opened after prepare() has finished. The guide screen replaces and
   * cancels any earlier request, and it is returned directly instead of being placed in pending.
   */
  public NativeLaunch guide() throws Exception {
    check();
    if (!awaiting()) throw new VivoPreparation.Failure("VIVO_ALREADY_PREPARED");
    Intent intent = wlanIntent();
    validateActivity(intent.getComponent());
    NativeLaunch launch =
        new NativeLaunch(
            intent,
            "请在原厂 WLAN 页面完成连接提示",
            VivoPreparation.Ui.WLAN,
            () -> awaiting() && running.getAsBoolean());
    NativeLaunch old = requested.getAndSet(launch);
    if (old != null) old.cancel();
    return launch;
  }

  public String detail() {
    return detail;
  }

  /**
   * Gives out the pending launch at most once. While not running, null is returned and the pending
   * launch stays in place.
   */
  public NativeLaunch takeLaunch() {
    return closed.get() || !running.getAsBoolean() ? null : pending.getAndSet(null);
  }

  @Override
  public long now() {
    return SystemClock.elapsedRealtime();
  }

  @Override
  public void check() throws VivoPreparation.Failure {
    if (closed.get() || !running.getAsBoolean() || Thread.currentThread().isInterrupted()) {
      throw new VivoPreparation.Failure("VIVO_CANCELLED");
    }
    if (deadline > 0 && now() >= deadline) {
      throw new VivoPreparation.Failure("VIVO_PREPARATION_TIMEOUT");
    }
  }

  @Override
  public void pause(long millis) throws Exception {
    check();
    Thread.sleep(millis);
    check();
  }

  @Override
  public void stage(String code, String message) {
    detail = message;
    events.log(code, message);
  }

  @Override
  public long pluginVersion() throws Exception {
    check();
    return checkComponents(context, events);
  }

  /**
   * component always names the item being checked, so the catch blocks can say which one failed.
   * Packages are checked in the order host, launcher, plugin, then the guide activity. A
   * NameNotFoundException for the activity matches none of the package names and becomes
   * VIVO_GUIDE_MISSING. The plugin is in the list, so a successful return carries its long version
   * code rather than -1.
   */
  static long checkComponents(Context context, Events events)
      throws VivoPreparation.Failure {
    PackageManager packages = context.getPackageManager();
    String component = HOST;
    try {
      long pluginVersion = -1;
      String[] names = {HOST, LAUNCHER, PLUGIN};
      for (String item : names) {
        component = item;
        PackageInfo info = packages.getPackageInfo(item, 0);
        if (info.applicationInfo == null || !info.applicationInfo.enabled) {
          throw new VivoPreparation.Failure("VIVO_COMPONENT_DISABLED");
        }
        if (PLUGIN.equals(item)) pluginVersion = info.getLongVersionCode();
        events.log(
            "VIVO_COMPONENT_VERSION",
            item + " version=" + info.versionName + " code=" + info.getLongVersionCode());
      }
      ComponentName guide = wlanIntent().getComponent();
      component = guide.flattenToShortString();
      validateActivity(context, guide);
      return pluginVersion;
    } catch (PackageManager.NameNotFoundException e) {
      String code =
          PLUGIN.equals(component)
              ? "VIVO_CARLIFE_MISSING"
              : HOST.equals(component)
                  ? "VIVO_HOST_MISSING"
                  : LAUNCHER.equals(component)
                      ? "VIVO_LAUNCHER_MISSING"
                      : "VIVO_GUIDE_MISSING";
      events.log(code, "component=" + component);
      throw new VivoPreparation.Failure(code, e);
    } catch (VivoPreparation.Failure e) {
      events.log(e.code, "component=" + component);
      throw e;
    } catch (RuntimeException e) {
      String code =
          e instanceof SecurityException
              ? "VIVO_COMPONENT_PERMISSION_DENIED"
              : "VIVO_COMPONENT_CHECK_FAILED";
      events.log(code, "component=" + component + " cause=" + e.getClass().getSimpleName());
      throw new VivoPreparation.Failure(code, e);
    }
  }

  private static void accessible(
      Context context, boolean enabled, boolean exported, String permission)
      throws VivoPreparation.Failure {
    // An empty permission string is treated as no permission requirement.
    if (!enabled || !exported) throw new VivoPreparation.Failure("VIVO_COMPONENT_NOT_ACCESSIBLE");
    if (permission != null
        && !permission.isEmpty()
        && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
      throw new VivoPreparation.Failure("VIVO_COMPONENT_PERMISSION_DENIED");
    }
  }

  /**
   * The first lookup excludes disabled components. If it fails, a second lookup that includes them
   * decides the outcome. If that lookup also fails, NameNotFoundException propagates as a missing
   * component. If it succeeds, the activity exists and is reported as disabled.
   */
  private static void validateActivity(Context context, ComponentName component)
      throws PackageManager.NameNotFoundException, VivoPreparation.Failure {
    PackageManager packages = context.getPackageManager();
    ActivityInfo info;
    try {
      info = packages.getActivityInfo(component, 0);
    } catch (PackageManager.NameNotFoundException e) {
      // Found only when disabled components are included: the activity exists but is disabled.
      packages.getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS);
      throw new VivoPreparation.Failure("VIVO_COMPONENT_DISABLED", e);
    }
    // The activity counts as enabled only if both the activity and its application are enabled.
    accessible(
        context,
        info.enabled && info.applicationInfo.enabled,
        info.exported,
        info.permission);
  }

  private void validateActivity(ComponentName component) throws Exception {
    validateActivity(context, component);
  }

  private interface Query<T> {
    T read(Cursor cursor) throws Exception;
  }

  private VivoPreparation.Failure responseFailure(Uri uri, String code, String detail) {
    events.log(
        "VIVO_PROVIDER_RESPONSE_ERROR", "uri=" + uri + "; " + detail + "; error=" + code);
    return new VivoPreparation.Failure(code);
  }

  /**
   * The signal is passed to read(), so close() can abort a query that is in progress.
   * Try-with-resources closes the cursor even when the row reader throws.
   */
  private <T> T query(Uri uri, Query<T> query) throws Exception {
    final CancellationSignal signal = new CancellationSignal();
    return read(uri.toString(), () -> {
      try (Cursor cursor =
          context.getContentResolver().query(uri, null, null, null, null, signal)) {
        if (cursor == null) {
          throw responseFailure(uri, "VIVO_PROVIDER_UNAVAILABLE", "cursor=null");
        }
        int rows = cursor.getCount();
        if (rows == 0) {
          throw responseFailure(uri, "VIVO_PROVIDER_EMPTY_ROW", "rows=0");
        }
        // Exactly one row is required. For example, two rows fail here with rows=2, and zero rows
        // fail earlier with the distinct EMPTY_ROW code.
        if (rows != 1 || !cursor.moveToFirst()) {
          throw responseFailure(
              uri,
              "VIVO_PROVIDER_INVALID_ROW",
              "rows=" + rows + "; expected exactly one readable row");
        }
        return query.read(cursor);
      }
    }, signal);
  }

  /**
   * A missing column means the provider schema differs, which is separate from a present column
   * holding null.
   */
  private static int column(Cursor cursor, String name) throws VivoPreparation.Failure {
    int column = cursor.getColumnIndex(name);
    if (column < 0) throw new VivoPreparation.Failure("VIVO_PROVIDER_SCHEMA_CHANGED");
    return column;
  }

  private static int integer(Cursor cursor, String name) throws VivoPreparation.Failure {
    int column = column(cursor, name);
    // Integer columns must be non-null. String columns may be null and are returned as null.
    if (cursor.isNull(column)) throw new VivoPreparation.Failure("VIVO_PROVIDER_INVALID_COLUMN");
    return cursor.getInt(column);
  }

  private static String string(Cursor cursor, String name) throws VivoPreparation.Failure {
    int column = column(cursor, name);
    return cursor.isNull(column) ? null : cursor.getString(column);
  }

  @Override
  public VivoPreparation.Host host() throws Exception {
    // All four columns are resolved before any value is checked. A missing manufacturer or
    // car_type column therefore fails as a schema change, even though a null value in either is
    // accepted.
    VivoPreparation.Host host =
        query(
            STATUS,
            cursor -> {
              final int result = column(cursor, "result");
              final int type = column(cursor, "connect_type");
              String manufacturer = string(cursor, "manufacturer");
              String carType = string(cursor, "car_type");
              if (cursor.isNull(result)) {
                throw new VivoPreparation.Failure("VIVO_HOST_RESULT_NULL");
              }
              if (cursor.isNull(type)) {
                throw new VivoPreparation.Failure("VIVO_HOST_CONNECT_TYPE_NULL");
              }
              return new VivoPreparation.Host(
                  cursor.getInt(result),
                  cursor.getInt(type),
                  manufacturer,
                  carType);
            });
    String value = host.toString();
    if (!value.equals(hostSnapshot)) {
      hostSnapshot = value;
      events.log(
          "VIVO_HOST_STATE",
          value + "; provider does not identify the peer or prove ownership");
    }
    return host;
  }

  @Override
  public boolean consent() throws Exception {
    // Each of the three columns must exist and be non-null. How they combine into one flag is left
    // to VivoPreparation.agreed.
    boolean value =
        query(
            CONSENT,
            cursor ->
                VivoPreparation.agreed(
                    integer(cursor, "RESULT"),
                    integer(cursor, "USER_CAR_SERVICE_AUTH"),
                    integer(cursor, "USER_CAR_CARLIFE_SERVICE_AUTH")));
    String agreedText = Boolean.toString(value);
    if (!agreedText.equals(consentSnapshot)) {
      consentSnapshot = agreedText;
      events.log(
          "VIVO_CONSENT_STATE",
          "displayAgreed="
              + agreedText
              + "; provider columns share one base authorization; CarLife permission initialization remains unverified");
    }
    return value;
  }

  @Override
  public Integer pluginStatus() throws Exception {
    // Uses ContentResolver.call instead of a cursor query, and passes no cancellation signal.
    // close() can therefore only cancel the future, not the call itself.
    Integer status =
        read(
            PLUGIN_STATUS.toString(),
            () -> {
              try {
                Bundle bundle =
                    context.getContentResolver().call(PLUGIN_STATUS, "get_connect_status", null, null);
                if (bundle == null) {
                  throw responseFailure(
                      PLUGIN_STATUS, "VIVO_PLUGIN_STATUS_UNAVAILABLE", "bundle=null");
                }
                if (!bundle.containsKey("connect_status")) {
                  throw responseFailure(
                      PLUGIN_STATUS,
                      "VIVO_PROVIDER_SCHEMA_CHANGED",
                      "missing connect_status");
                }
                // A key that is present but null gives a null status. A value that is not an int
                // gives getInt's default of -1.
                return bundle.get("connect_status") == null
                    ? null
                    : bundle.getInt("connect_status", -1);
              } catch (IllegalArgumentException e) {
                // An unknown-authority error with exactly this message means the plugin provider
                // is absent, and it is reported as a null status rather than a failure. Any other
                // IllegalArgumentException is rethrown.
                if ("Unknown authority com.baidu.carlife.vivo.connect.provider"
                    .equals(e.getMessage())) {
                  return null;
                }
                throw e;
              }
            },
            null);
    // String.valueOf turns a null status into "null", so a missing status still compares and logs
    // correctly.
    String value = String.valueOf(status);
    if (!value.equals(pluginSnapshot)) {
      pluginSnapshot = value;
      events.log("VIVO_PLUGIN_STATE", "connect_status=" + value + "; expectedIdle=1");
    }
    return status;
  }

  private VivoPreparation.Failure readFailure(
      String uri, String code, Throwable cause) {
    events.log(
        "VIVO_PROVIDER_READ_ERROR",
        "uri=" + uri + "; error=" + code + "; cause=" + cause.getClass().getSimpleName());
    return new VivoPreparation.Failure(code, cause);
  }

  private static boolean providerDied(Throwable cause) {
    // The loop walks at most eight causes, which bounds it on long or cyclic cause chains.
    for (int i = 0; cause != null && i < 8; cause = cause.getCause(), i++) {
      if (cause instanceof DeadObjectException) return true;
    }
    return false;
  }

  /**
   * Runs one provider operation on the worker and waits for it. Every exit path unregisters the
   * task and cancels both the task and the signal.
   */
  private <T> T read(String uri, Callable<T> operation, CancellationSignal signal)
      throws Exception {
    check();
    FutureTask<T> task = new FutureTask<>(operation);
    try {
      synchronized (readLock) {
        // Rechecked under the lock. Because close() also takes readLock, a read cannot register
        // itself after close() has already swept the registrations.
        check();
        reading = task;
        cancellation = signal;
        READS.execute(task);
      }
      // The wait is at most 2500 ms and never past the deadline. For example, with 1200 ms left
      // the wait is 1200 ms. If the deadline has just passed, the wait falls to 1 ms so the
      // timeout stays positive. With no deadline, the full 2500 ms applies.
      long timeout = deadline > 0 ? Math.max(1, Math.min(2500, deadline - now())) : 2500;
      T value = task.get(timeout, TimeUnit.MILLISECONDS);
      // A value that arrives after close() is discarded, and the read reports cancellation
      // instead.
      check();
      return value;
    } catch (TimeoutException e) {
      throw readFailure(uri, "VIVO_PROVIDER_TIMEOUT", e);
    } catch (RejectedExecutionException e) {
      throw readFailure(uri, "VIVO_PROVIDER_BUSY", e);
    } catch (CancellationException e) {
      throw new VivoPreparation.Failure("VIVO_CANCELLED", e);
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof VivoPreparation.Failure) {
        VivoPreparation.Failure failure = (VivoPreparation.Failure) cause;
        // Failures for which VivoProviderRecovery.emptyHostField returns non-null are rethrown
        // without this log line. All other failures are logged with the URI.
        if (VivoProviderRecovery.emptyHostField(failure.code) == null) {
          events.log("VIVO_PROVIDER_READ_ERROR", "uri=" + uri + "; error=" + failure.code);
        }
        throw failure;
      }
      String code =
          cause instanceof SecurityException
              ? "VIVO_PROVIDER_PERMISSION_DENIED"
              : providerDied(cause)
                  ? "VIVO_PROVIDER_DIED"
                  : "VIVO_PROVIDER_READ_FAILED";
      throw readFailure(uri, code, cause);
    } finally {
      if (signal != null) signal.cancel();
      task.cancel(true);
      // Removes the task from the queue in case it timed out before it started. Registrations are
      // cleared only if a later read has not replaced them.
      READS.remove(task);
      synchronized (readLock) {
        if (reading == task) {
          reading = null;
          cancellation = null;
        }
      }
    }
  }

  public void checkReadyForConnect() throws Exception {
    VivoAutoReceive.checkReadyForConnect(this, mode);
  }

  @Override
  public void launch(VivoPreparation.Ui ui) throws Exception {
    check();
    if (ui != VivoPreparation.Ui.ACTIVATE && ui != mode.ui) {
      throw new VivoPreparation.Failure("VIVO_UI_MODE_MISMATCH");
    }
    Intent intent =
        ui == VivoPreparation.Ui.ACTIVATE
            ? new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName(PLUGIN, "com.baidu.carlife.CarlifeActivity"))
                .putExtra("from_type", 3)
                .putExtra("mix_manual", true)
            : connectionIntent();
    validateActivity(intent.getComponent());
    NativeLaunch item =
        new NativeLaunch(
            intent, detail, ui, () -> !closed.get() && running.getAsBoolean());
    // Published in both slots. pending lets the UI take the launch, and requested lets close()
    // cancel it.
    requested.set(item);
    pending.set(item);
    try {
      long limit = now() + 60000;
      // The wait runs in 100 ms slices so check() can notice close(), a stop or the deadline. A
      // separate 60-second limit applies to the UI response, and whichever limit comes first wins.
      while (!item.done.await(100, TimeUnit.MILLISECONDS)) {
        check();
        if (now() >= limit) throw new VivoPreparation.Failure("VIVO_UI_TIMEOUT");
      }
      check();
      if (!item.launched) throw new VivoPreparation.Failure("VIVO_UI_LAUNCH_FAILED");
    } finally {
      // Slots are cleared only if they still hold this item. The final cancel() makes any late
      // open() a no-op.
      pending.compareAndSet(item, null);
      requested.compareAndSet(item, null);
      item.cancel();
    }
  }

  private Intent connectionIntent() {
    return wlanIntent();
  }

  private static Intent wlanIntent() {
    return new Intent("vivo.carlauncher.intent.action.CARLIFE_WLAN")
        .setComponent(
            new ComponentName(
                LAUNCHER,
                "com.vivo.connectguide.activity.connect.CarLifeWlanConnectActivity"));
  }

  @Override
  public void close() {
    // The compare-and-set makes close() run only once. Cancelling the requested launch releases
    // its latch, so a blocked launch() wakes and fails with VIVO_CANCELLED.
    if (!closed.compareAndSet(false, true)) return;
    awaiting = false;
    pending.set(null);
    NativeLaunch item = requested.getAndSet(null);
    if (item != null) item.cancel();
    synchronized (readLock) {
      // Under readLock, this cancels the in-flight query signal and interrupts the running task,
      // so read() returns through its cancellation or failure path.
      if (cancellation != null) cancellation.cancel();
      if (reading != null) reading.cancel(true);
    }
  }
}
