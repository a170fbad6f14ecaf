/*
 * Keeps the receiver's preferences in one private SharedPreferences file and repairs legacy values
 * when it is built, so every later reader sees a supported output mode. Display flags and
 * per-source video sizes are stored separately for browser output through a "browser-" prefix,
 * which is chosen from the current output mode on every read and write. Resolution requests
 * combine the stored mode, the maximum window bounds and the last negotiated peer size through
 * VideoRequest. Changing the mode increments a revision counter and clears every stored
 * compatibility fingerprint, so those fingerprints must be confirmed again.
 */
package dev.carmode.carplusprobe;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.view.WindowManager;

import java.util.Arrays;

public final class AppSettings {
  public static final int LOCAL = 0;
  public static final int BROWSER = 1;
  public static final int CARPLAY = 2;
  /**
   * EASYCONN is not among the values supportsOutput accepts, so output(int) throws for it and
   * validateOutput resets a stored 4 to LOCAL.
   */
  public static final int EASYCONN = 4;
  private static final boolean EASYCONN_ENABLED = false;
  private final SharedPreferences prefs;
  /**
   * Set only by the constructor, when the stored output had the wrong type or an unsupported
   * value; nothing clears it.
   */
  private boolean recoveredOutput;

  public AppSettings(Context context) {
    // migrateResolution passes browser=false to sizeKey explicitly, so it can run before
    // validateOutput without depending on the stored output.
    prefs = context.getSharedPreferences("receiver-v1", Context.MODE_PRIVATE);
    migrateResolution();
    migrateSharedResolution();
    validateOutput();
  }

  static boolean supportsOutput(int output) {
    return output == LOCAL || output == BROWSER || output == CARPLAY;
  }

  static String[] visibleOutputOptions(String[] options) {
    // copyOf always yields four entries: a longer array is cut to its first four, and a shorter
    // one is padded with nulls.
    return Arrays.copyOf(options, 4);
  }

  private void validateOutput() {
    // getInt throws ClassCastException when the key holds a non-int; that case and any unsupported
    // int (for example 4) both fall through to the reset, while a missing key reads as LOCAL and
    // returns early.
    try {
      if (supportsOutput(prefs.getInt("output-mode-v1", LOCAL))) return;
    } catch (ClassCastException ignored) {
    }
    recoveredOutput = true;
    prefs.edit().putInt("output-mode-v1", LOCAL).apply();
  }

  public boolean recoveredOutput() {
    return recoveredOutput;
  }

  public int output() {
    return prefs.getInt("output-mode-v1", LOCAL);
  }

  public boolean browser() {
    return output() == BROWSER;
  }

  public boolean carPlay() {
    return output() == CARPLAY;
  }

  public void output(int output) {
    if (!supportsOutput(output)) throw new IllegalArgumentException("output");
    prefs.edit().putInt("output-mode-v1", output).apply();
  }

  public boolean easyConn() {
    return output() == EASYCONN;
  }

  public String easyConnAddress() {
    return prefs.getString("easyconn-receiver-ip", "");
  }

  public void easyConnAddress(String address) {
    prefs.edit().putString("easyconn-receiver-ip", address).apply();
  }

  private String displayKey(String name) {
    // With BROWSER output, "stretch" becomes "browser-stretch", so browser and non-browser outputs
    // keep independent values.
    return browser() ? "browser-" + name : name;
  }

  public int theme() {
    // Clamps to 0..2: a stored 5 reads as 2 and a stored -1 reads as 0.
    return Math.max(0, Math.min(2, prefs.getInt("theme", 0)));
  }

  public boolean stretch() {
    return prefs.getBoolean(displayKey("stretch"), false);
  }

  public boolean portrait() {
    return prefs.getBoolean(displayKey("portrait"), false);
  }

  public boolean automatic() {
    return prefs.getBoolean("automatic", false);
  }

  public boolean welcomeShown() {
    return prefs.getBoolean("free-welcome-shown", false);
  }

  public void markWelcomeShown() {
    prefs.edit().putBoolean("free-welcome-shown", true).apply();
  }

  public int sourceMode() {
    return validSourceMode(prefs.getInt("source-mode", 0));
  }

  public void sourceMode(int mode) {
    // The clamped value is what gets stored, so 7 is saved as 4 and -3 as 0.
    prefs.edit().putInt("source-mode", validSourceMode(mode)).apply();
  }

  // Mode 5 is accepted as is; every other value is clamped to 0..4.
  private static int validSourceMode(int mode) {
    return mode == SourceProfile.SAMSUNG_MODE ? mode : Math.max(0, Math.min(4, mode));
  }

  public boolean keepScreenOn() {
    return prefs.getBoolean("keep-screen-on", true);
  }

  public boolean screenAwakeExplained() {
    return prefs.getBoolean("screen-awake-explained-v1", false);
  }

  public boolean pip() {
    return prefs.getBoolean("pip", false);
  }

  public boolean debug() {
    return prefs.getBoolean("debug", false);
  }

  public int decoder() {
    // Any stored value other than 1, including the default, reads as 0.
    return prefs.getInt("decoder", 0) == 1 ? 1 : 0;
  }

  public boolean twoFinger() {
    return prefs.getBoolean("two-finger", false);
  }

  public boolean detailedLogs() {
    return prefs.getBoolean("log-details", true);
  }

  public boolean interconnectAudioNoticeAcknowledged() {
    return prefs.getBoolean("interconnect-audio-notice-acknowledged-v1", false);
  }

  public void acknowledgeInterconnectAudioNotice() {
    prefs.edit().putBoolean("interconnect-audio-notice-acknowledged-v1", true).apply();
  }

  public boolean carPlayResolutionNoticeAcknowledged() {
    return prefs.getBoolean("carplay-resolution-notice-acknowledged-v1", false);
  }

  public void acknowledgeCarPlayResolutionNotice() {
    prefs.edit().putBoolean("carplay-resolution-notice-acknowledged-v1", true).apply();
  }

  public boolean receiverResolutionNoticeAcknowledged() {
    return prefs.getBoolean("receiver-resolution-notice-acknowledged-v1", false);
  }

  public void acknowledgeReceiverResolutionNotice() {
    prefs.edit().putBoolean("receiver-resolution-notice-acknowledged-v1", true).apply();
  }

  public boolean hint(String name) {
    // "audio", "resolution" and "fps" always report false whatever is stored; any other name
    // defaults to true under the key "hint-" plus the name.
    return !"audio".equals(name) && !"resolution".equals(name)
            && !"fps".equals(name)
        && prefs.getBoolean("hint-" + name, true);
  }

  public void number(String name, int value) {
    // Writes the raw key with no prefix and no range check, so later readers apply their own
    // clamping.
    prefs.edit().putInt(name, value).apply();
  }

  public void flag(String name, boolean value) {
    // Only stretch and portrait go through displayKey, which matches the keys that stretch() and
    // portrait() read.
    prefs.edit().putBoolean(name.equals("stretch") || name.equals("portrait") ? displayKey(name) : name, value).apply();
  }

  private SourceProfile selectedSource() {
    return SourceProfile.select(sourceMode(), Build.MANUFACTURER, Build.BRAND);
  }

  private String sizeKey(SourceProfile source, String cell, String dimension) {
    return sizeKey(source, cell, dimension, browser());
  }

  private String sizeKey(
      SourceProfile source, String cell, String dimension, boolean browser) {
    // For example XIAOMI, "actual", "width" with browser true gives
    // "browser-video-XIAOMI-actual-width".
    return (browser ? "browser-" : "") + "video-" + source.name() + "-" + cell
        + "-" + dimension;
  }

  public int lastWidth(SourceProfile source) {
    return prefs.getInt(sizeKey(source, "actual", "width"), 0);
  }

  public int lastHeight(SourceProfile source) {
    return prefs.getInt(sizeKey(source, "actual", "height"), 0);
  }

  public void rememberVideo(SourceProfile source, int width, int height) {
    rememberVideo(source, width, height, browser());
  }

  public void rememberVideo(
      SourceProfile source, int width, int height, boolean browser) {
    // A zero or negative dimension is ignored, and the previously remembered pair is kept.
    if (width > 0 && height > 0) {
      prefs.edit()
          .putInt(sizeKey(source, "actual", "width", browser), width)
          .putInt(sizeKey(source, "actual", "height", browser), height)
          .apply();
    }
  }

  public int peerWidth(SourceProfile source) {
    return prefs.getInt(sizeKey(source, "negotiated", "width"), 0);
  }

  public int peerHeight(SourceProfile source) {
    return prefs.getInt(sizeKey(source, "negotiated", "height"), 0);
  }

  public boolean hasPeer(SourceProfile source) {
    // Unset negotiated sizes read as 0, so the result depends on whether VideoRequest.validProfile
    // accepts 0 by 0.
    return VideoRequest.validProfile(peerWidth(source), peerHeight(source));
  }

  public int resolution() {
    return resolution(selectedSource());
  }

  public int resolution(SourceProfile source) {
    // The stored mode is shared by all sources and outputs; -1 (unset) and values outside 0..3
    // defer to VideoRequest.defaultMode for the given source.
    int mode = prefs.getInt("resolution-mode-v2", -1);
    return mode < 0 || mode > 3
        ? VideoRequest.defaultMode(source)
        : mode;
  }

  public void resolution(int mode) {
    if (mode < 0 || mode > 3)
      throw new IllegalArgumentException("resolution mode");
    SharedPreferences.Editor editor = prefs.edit()
        .putInt("resolution-mode-v2", mode)
        .putInt("resolution-revision", resolutionRevision() + 1);
    // Every source's fingerprint is removed in the same edit as the new mode, so no fingerprint
    // confirmed under the old mode survives the change.
    for (SourceProfile source : SourceProfile.values()) editor.remove("video-compatible-v1-" + source.name());
    editor.apply();
  }

  public boolean hasVideoCompatibility(SourceProfile source, String fingerprint) {
    // An empty fingerprint never counts as compatible, even when nothing is stored for the source.
    return !fingerprint.isEmpty() && fingerprint.equals(
        prefs.getString("video-compatible-v1-" + source.name(), ""));
  }

  public void confirmVideoCompatibility(SourceProfile source, String fingerprint) {
    prefs.edit().putString("video-compatible-v1-" + source.name(), fingerprint).apply();
  }

  public void clearVideoCompatibility(SourceProfile source) {
    prefs.edit().remove("video-compatible-v1-" + source.name()).apply();
  }

  public int resolutionRevision() {
    return prefs.getInt("resolution-revision", 0);
  }

  public int[] screenRequest(Context context) {
    // Uses the maximum window bounds rather than the current window size; getMaximumWindowMetrics
    // needs API level 30.
    Rect window = context.getSystemService(WindowManager.class)
        .getMaximumWindowMetrics()
        .getBounds();
    return VideoRequest.screen(
        window.width(), window.height(), portrait());
  }

  public int[] request(Context context) {
    return request(context, selectedSource());
  }

  public int[] request(Context context, SourceProfile source) {
    // The peer size is read under the current output's prefix, so browser and non-browser requests
    // can differ for the same source.
    return VideoRequest.forMode(
        resolution(source), source, screenRequest(context),
        peerWidth(source), peerHeight(source));
  }

  public void learnPeer(SourceProfile source, int width, int height) {
    learnPeer(source, width, height, browser());
  }

  public void learnPeer(
      SourceProfile source, int width, int height, boolean browser) {
    // Only pairs that validProfile accepts are stored; a rejected pair leaves the earlier
    // negotiated size in place.
    if (VideoRequest.validProfile(width, height)) {
      prefs.edit()
          .putInt(sizeKey(source, "negotiated", "width", browser), width)
          .putInt(sizeKey(source, "negotiated", "height", browser), height)
          .apply();
    }
  }

  private void migrateSharedResolution() {
    // Resolution mode is no longer kept per browser output; this runs on every construction but
    // only writes when one of the old keys is still present.
    if (prefs.contains("browser-resolution-mode-v2")
        || prefs.contains("browser-follow-viewport-v1")
        || prefs.contains("browser-follow-viewport-selected-v1")) {
      prefs.edit()
          .remove("browser-resolution-mode-v2")
          .remove("browser-follow-viewport-v1")
          .remove("browser-follow-viewport-selected-v1")
          .apply();
    }
  }

  private void migrateResolution() {
    // Runs once per preferences file: the flag is set in the same apply that removes the legacy
    // keys.
    if (prefs.getBoolean("resolution-migrated-v2", false)) return;
    SharedPreferences.Editor editor = prefs.edit();
    SourceProfile selected = selectedSource();
    if (!prefs.contains("resolution-mode-v2")) {
      boolean selectedChoice =
          prefs.getBoolean("resolution-selected", false);
      boolean balanced = prefs.getBoolean("resolution-balanced", false);
      // Legacy default is 2 for XIAOMI or HONOR and 0 otherwise. For example, selected with
      // peer-active gives 3; balanced without that pair gives 1; selected alone falls back to 2 or
      // 0. With neither flag nothing is written, and resolution() later uses defaultMode.
      int mode = selected == SourceProfile.XIAOMI
              || selected == SourceProfile.HONOR
          ? 2 : 0;
      if (selectedChoice || balanced) {
        mode = selectedChoice && prefs.getBoolean("peer-active", false)
            ? 3
            : balanced
                ? 1
                : mode;
        editor.putInt("resolution-mode-v2", mode);
      }
    }
    int width = prefs.getInt("last-width", 0);
    int height = prefs.getInt("last-height", 0);
    // Legacy last sizes are copied into the selected source's non-browser "actual" keys, unless
    // the source is UNSUPPORTED or a dimension is not positive.
    if (selected != SourceProfile.UNSUPPORTED && width > 0 && height > 0) {
      editor.putInt(sizeKey(selected, "actual", "width", false), width)
          .putInt(sizeKey(selected, "actual", "height", false), height);
    }
    // Legacy keys are removed whether or not a mode was written, so a second run could not rebuild
    // the mode from them.
    editor.remove("peer-width").remove("peer-height")
        .remove("last-width").remove("last-height").remove("peer-active")
        .remove("resolution-selected").remove("resolution-balanced")
        .putBoolean("resolution-migrated-v2", true)
        .apply();
  }
}
