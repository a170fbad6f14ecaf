/*
 * Connects ScreenTimeoutLease to Android's system SCREEN_OFF_TIMEOUT setting. The recovery record
 * is kept in private SharedPreferences, so it survives the process. The constructor calls release
 * at once, so a timeout left extended by an earlier run is restored at startup. update asks for an
 * extension only on devices whose manufacturer or brand matches isXiaomi.
 */
package dev.carmode.carplusprobe;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/** Applies the screen timeout lease on Xiaomi-family devices. */
public final class ScreenAwakeController {
  private final Context context;
  private final ScreenTimeoutLease lease;

  public ScreenAwakeController(Context context, LogBook logs) {
    this.context = context.getApplicationContext();
    SharedPreferences prefs = context.getSharedPreferences("screen-timeout-recovery-v1", Context.MODE_PRIVATE);
    lease = new ScreenTimeoutLease(new ScreenTimeoutLease.Backend() {
      @Override public int read() {
        // A missing setting becomes an IllegalStateException, which the lease's update catches and
        // logs.
        try { return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT); }
        catch (Settings.SettingNotFoundException missing) { throw new IllegalStateException(missing); }
      }
      @Override public boolean canWrite() { return ScreenAwakeController.this.canWrite(); }
      @Override public boolean write(int timeoutMs) {
        return Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeoutMs);
      }
      @Override public ScreenTimeoutLease.Record pending() {
        // The presence of the "original" key marks a pending record; the defaults apply only to
        // keys that are absent.
        return prefs.contains("original") ? new ScreenTimeoutLease.Record(
          prefs.getInt("original", 30_000), prefs.getInt("applied", ScreenTimeoutLease.TEMPORARY_TIMEOUT_MS)) : null;
      }
      @Override public boolean save(ScreenTimeoutLease.Record record) {
        // commit writes synchronously and reports success, so the lease can refuse to touch the
        // setting when saving fails.
        return prefs.edit().putInt("original", record.original).putInt("applied", record.applied).commit();
      }
      // Removes every key in this preferences file, not just the two record keys.
      @Override public boolean clear() { return prefs.edit().clear().commit(); }
      @Override public void log(String state, String detail) { logs.add(state, detail); }
    });
    release();
  }

  public boolean needsCompatibility() { return isXiaomi(Build.MANUFACTURER, Build.BRAND); }

  static boolean isXiaomi(String manufacturer, String brand) {
    // Case-insensitive substring match on both values joined by a space; manufacturer "Xiaomi"
    // with brand "Redmi" gives "xiaomi redmi", which matches.
    String text = (manufacturer + " " + brand).toLowerCase(Locale.ROOT);
    return text.contains("xiaomi") || text.contains("redmi") || text.contains("poco");
  }

  public boolean canWrite() {
    // Without the WRITE_SETTINGS grant, the lease neither extends nor restores the timeout.
    return Settings.System.canWrite(context);
  }

  /** Extends the system timeout while active on devices that need it, otherwise restores it. */
  public void update(boolean active) {
    lease.update(active && needsCompatibility());
  }

  /** Restores the original timeout if the app changed it; the recovery record stays if that fails. */
  public void release() { lease.update(false); }
}
