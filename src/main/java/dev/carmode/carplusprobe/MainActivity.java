/*
 * The launcher screen. onCreate records itself in app.activity and builds its views in code, like
 * ProjectionActivity: the VideoPane preview (with the ProjectionNotice overlay) pinned on top, and
 * below it a scrolling column with the connection status, the channel bars, the frame rates, the
 * start / stop / exit buttons, the guidance of the selected source, the settings, the CarPlay and
 * browser panels, the tools, the logs and the three SupportQr images. A main-thread loop runs
 * every 750 ms while the screen is resumed: handOff gives the waiting source bootstraps what they
 * wait for (the Vivo, Xiaomi and Honor launches, Samsung's app and session start, the OPPO Car+
 * entry, the receiver-home request) and render redraws everything from the shared
 * ProbeApplication state. Choices and panels open styled dialogs whose buttons post a
 * StyledDialogRunnable, which calls runStyledDialogAction. CarPlay's runtime permissions
 * go through CarPlayPermissions; the microphone's answer goes to the session.
 */
package dev.carmode.carplusprobe;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import dev.carmode.carplusprobe.ui.refine.ChannelStatusView;
import io.github.lantevik.cardeck.HeadUnitProfile;
import io.github.lantevik.cardeck.bt.TargetDevicePrefs;
import io.github.lantevik.cardeck.util.DeviceIdentity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

/**
 * All lasting state lives in the shared ProbeApplication (session, intents, generations,
 * settings), so this screen can be recreated at any time and rebuild its views from it; the fields
 * below only hold views, dialog bookkeeping and throttles that belong to one instance.
 */
public class MainActivity extends Activity {
    /**
     * Request codes for requestPermissions: VOICE sends the answer to the running session, CARPLAY
     * to the CarPlayPermissions queue, as split in onRequestPermissionsResult.
     */
    private static final int VOICE = 1, CARPLAY = 2;
    /**
     * Fixed component that handOff starts when the application raises its launch request counter
     * for the SourceProfile.OPPO source.
     */
    private static final ComponentName CARPLUS = new ComponentName("com.oplus.ocar", "com.oplus.ocar.CarlifeActivity");
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the queued CarPlay action across the permission dialog and a trip to system settings;
     * onResume and the permission answer both call advance to carry it on.
     */
    private final CarPlayPermissions permissions = new CarPlayPermissions();
    /**
     * Turns the session's packet, output and render counters into rates for stats();
     * prepareVideoSizeRecovery resets it when the video size changes.
     */
    private final FpsMonitor fps = new FpsMonitor();
    /** Run by render, so every setting button and checkbox shows the stored value. */
    private final List<Runnable> refreshers = new ArrayList<>();
    private ProbeApplication app;
    /**
     * resumed gates permission requests and the refresh loop; full tracks the full-screen preview;
     * dark is read once in onCreate, which is why a theme change calls recreate().
     */
    private boolean resumed, full, dark;
    /**
     * The session the last FPS sample came from, so stats() can tell fps.sample whether the
     * counters continue or belong to a new session.
     */
    private LoopbackSession fpsSession;
    /** The OPPO request counter already handled, and when Car+ was last opened (throttle). */
    private long carPlusRequest, carPlusOpened = -60_000;
    /**
     * Text colour shared by text() and toggle(); it must be set before any of those helpers build
     * a view.
     */
    private int foreground;
    private ScrollView scroll;
    private FrameLayout preview;
    private LinearLayout carPlayPanel, browserPanel;
    private TextView status, stats, compatibility, microphone, guide, carPlayInfo, browserInfo, exportInfo, logText;
    private Button stopMic, debugEntry, continueStart, share;
    private ChannelStatusView channels;
    private VideoPane video;
    private ProjectionNotice notice;
    private BluetoothAddressField address;
    private final Runnable refresh = new Runnable() {
        // Re-posts itself; onPause removes it, which ends the loop.
        @Override public void run() { handOff(app.session); render(); main.postDelayed(this, 750); }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        app = (ProbeApplication) getApplication();
        // Lets the application and its services reach the current screen without keeping a
        // destroyed activity alive.
        app.activity = new WeakReference<>(this);
        // Starting from the current counter means a launch request raised before this screen
        // existed is not replayed by the first handOff.
        carPlusRequest = app.carPlusLaunchRequest;
        // Theme 0 follows the system, 1 is light and 2 dark.
        dark = app.settings.theme() == 2 || app.settings.theme() == 0 && (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Light text on a dark background or dark text on a light one; both colours are fixed for
        // this instance.
        foreground = dark ? 0xffe8edf1 : 0xff1b2d45;
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(dark ? 0xff12171d : 0xfff2f5f9);
        preview = new FrameLayout(this);
        // The surface is handed to the application while it exists and cleared on destroy; handOff
        // later passes app.surface != null to the video size check.
        video = new VideoPane(this, app, new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { app.setSurface(holder.getSurface()); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
            @Override public void surfaceDestroyed(SurfaceHolder holder) { app.setSurface(null); }
        });
        preview.addView(video, -1, -1);
        // Acknowledging a notice stores it per kind, so handOff does not show that notice again.
        notice = new ProjectionNotice(this, kind -> {
            if (kind == ProjectionNotice.Kind.AUDIO) app.settings.acknowledgeInterconnectAudioNotice();
            else app.settings.acknowledgeCarPlayResolutionNotice();
        });
        preview.addView(notice, -1, -1);
        scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(12), dp(20), dp(28));
        scroll.addView(root);
        content.addView(preview);
        // Height 0 with weight 1 lets the scrolling column take whatever space the preview leaves.
        content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(content);
        // Starts out of full screen, which fixes the preview at 220 dp.
        fullScreen(false);

        status = text(root, "", 17, true);
        channels = new ChannelStatusView(this);
        channels.setIndicatorColors(0xff3084f6, dark ? 0xff2c353f : 0xffe8edf1);
        root.addView(channels, new LinearLayout.LayoutParams(-1, dp(8)));
        stats = text(root, "", 13, false);
        // Shown only while render finds the compatibility size active for the session.
        compatibility = text(root, "已临时改用兼容尺寸连接；画面稳定后会记住此尺寸", 14, false);
        microphone = text(root, "手机正在收音 · 最长30秒", 15, true);
        // Only acts when a session exists; the button is visible only while render sees the
        // microphone active.
        stopMic = button(root, "停止收音", () -> {
            LoopbackSession session = app.session;
            if (session != null) session.stopMicrophone("USER_STOP");
        });
        button(root, "开始连接", this::start);
        button(root, "停止连接", () -> stop("USER_STOP"));
        button(root, "全屏显示", () -> fullScreen(true));
        button(root, "退出", this::exit);
        guide = text(root, "", 15, false);

        text(root, "设置", 20, true);
        // The label index is the stored source mode, so index 0 is automatic detection and the
        // rest follow the array order.
        choice(root, "车联来源", new String[]{"自动识别", SourceProfile.OPPO.label, SourceProfile.VIVO.label,
                SourceProfile.XIAOMI.label, SourceProfile.HONOR.label, SourceProfile.SAMSUNG.label},
                app.settings::sourceMode, app.settings::sourceMode);
        // Labels are indexed by output value; visibleOutputOptions keeps four, which drops EasyConn.
        choice(root, "输出", AppSettings.visibleOutputOptions(new String[]{"本机显示", "车机浏览器", "CarPlay 车机",
                null, "亿连车机"}), app.settings::output, this::output);
        // The chosen index is stored as the resolution value, so the labels must stay in
        // VideoRequest's value order.
        choice(root, "分辨率", new String[]{VideoRequest.label(VideoRequest.ORIGINAL),
                VideoRequest.label(VideoRequest.BALANCED), VideoRequest.label(VideoRequest.COMPATIBLE),
                VideoRequest.label(VideoRequest.FOLLOW)}, () -> app.settings.resolution(), app.settings::resolution);
        // fitChanged lets the pane apply the new fit at once instead of waiting for another
        // layout.
        toggle(root, "拉伸填满画面", app.settings::stretch, on -> { app.settings.flag("stretch", on); video.fitChanged(); });
        toggle(root, "竖屏画面", app.settings::portrait, on -> app.settings.flag("portrait", on));
        toggle(root, "双指触控", app.settings::twoFinger, on -> app.settings.flag("two-finger", on));
        toggle(root, "自动连接", app.settings::automatic, on -> {
            app.settings.flag("automatic", on);
            // VIVO and HONOR start their passive wait at once (RefineContent.auto).
            SourceProfile source = app.selectedSource();
            if (on && (source == SourceProfile.VIVO || source == SourceProfile.HONOR)) start();
        });
        toggle(root, "连接时保持屏幕常亮", app.settings::keepScreenOn, on -> {
            app.settings.flag("keep-screen-on", on);
            // Applied at once so the window flag follows the new setting before the next refresh.
            syncScreenAwake();
            // The explanation dialog appears at most once: the flag is stored before it is shown,
            // and only on phones that need the compatibility path without write permission.
            if (on && app.screenAwake.needsCompatibility() && !app.screenAwake.canWrite()
                    && !app.settings.screenAwakeExplained()) {
                app.settings.flag("screen-awake-explained-v1", true);
                styledDialogActions("保持屏幕常亮", "此手机需要允许“修改系统设置”，连接时才能保持屏幕常亮。",
                        new String[]{"去设置"}, this::live, () -> startActivity(new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.fromParts("package", getPackageName(), null))));
            }
        });
        choice(root, "主题", new String[]{"跟随系统", "浅色", "深色"}, app.settings::theme, theme -> {
            app.settings.number("theme", theme);
            // Colours are fixed in onCreate, so the whole screen is rebuilt to take the new theme.
            recreate();
        });
        // The logger switches right away as well as storing the flag.
        toggle(root, "详细日志", app.settings::detailedLogs, on -> { app.settings.flag("log-details", on); app.logs.detailed(on); });
        toggle(root, "调试模式", app.settings::debug, on -> app.settings.flag("debug", on));
        // Its visibility is decided in render, only with debug on and browser output selected.
        debugEntry = button(root, "浏览器投屏开发工具", () -> startActivity(new Intent(this, ProjectionActivity.class)));

        carPlayPanel = section(root, "CarPlay 车机");
        carPlayInfo = text(carPlayPanel, "", 15, false);
        button(carPlayPanel, "选择车机", () -> carPlay(CarPlayPermissions.Action.SELECT));
        button(carPlayPanel, "车机配置", () -> carPlay(CarPlayPermissions.Action.SELECT_FOR_PROFILE));
        text(carPlayPanel, "本机蓝牙地址（系统无法读取时填写）", 15, true);
        address = new BluetoothAddressField(this);
        address.setTag("bt-address");
        // Shows the stored override address, or an empty field when none is stored.
        String override = DeviceIdentity.INSTANCE.overrideBluetoothMac(this);
        address.setText(override == null ? "" : override);
        carPlayPanel.addView(address, new LinearLayout.LayoutParams(-1, -2));
        button(carPlayPanel, "粘贴蓝牙地址", address::pasteAddress);
        button(carPlayPanel, "保存蓝牙地址", this::saveAddress);

        browserPanel = section(root, "车机浏览器");
        browserInfo = text(browserPanel, "", 15, false);
        browserInfo.setTextIsSelectable(true);
        // Shown by render only while the projection reports a pending start.
        continueStart = button(browserPanel, "继续车联连接", this::start);
        button(browserPanel, "浏览器接入管理", this::browserManagement);
        button(browserPanel, "连接帮助", () -> styledDialogActions("连接帮助",
                String.join("\n\n", RefineContent.browserNetworkOptions(app.selectedSource())), new String[0], this::live));

        text(root, "工具", 20, true);
        button(root, "端口探测", app::probe);
        button(root, "解码自测", () -> DecoderSelfTest.start(app));
        choice(root, "解码器", new String[]{"MediaCodec", "Media3"}, app.settings::decoder, mode -> {
            app.settings.number("decoder", mode);
            LoopbackSession session = app.session;
            // A running session switches decoder at once; otherwise the stored value applies to
            // the next one.
            if (session != null) session.decoderMode(mode);
        });
        button(root, "播放测试音", app.audioDiagnostics::tone);
        button(root, "测试音频焦点", () -> toast(app.audioDiagnostics.focus() ? "已获得音频焦点" : "未获得音频焦点"));

        text(root, "日志", 20, true);
        exportInfo = text(root, "", 14, false);
        // render fills the log text only while it is visible, so hiding it also stops its updates.
        button(root, "查看日志", () -> logText.setVisibility(logText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        button(root, "清空日志", () -> { app.logs.clear(); logText.setText(""); });
        // start() returns false when an export is already running, which the toast reports.
        button(root, "导出日志", () -> { if (!app.logExport.start()) toast("日志正在导出"); });
        share = button(root, "分享导出的日志", this::shareLog);
        logText = text(root, "", 11, false);
        logText.setTextIsSelectable(true);
        logText.setVisibility(View.GONE);

        text(root, "支持与更新", 20, true);
        // The three QR codes are shown at a fixed 160 dp square with their titles as content
        // descriptions.
        for (SupportQr qr : new SupportQr[]{app.supportQr, app.officialQr, app.updateQr}) {
            text(root, qr.title, 15, true);
            ImageView image = new ImageView(this);
            image.setImageBitmap(qr.image);
            image.setContentDescription(qr.title);
            root.addView(image, new LinearLayout.LayoutParams(dp(160), dp(160)));
        }

        // Fills every view once before the refresh loop starts in onResume.
        render();
        handle(getIntent());
        // Starts automatically only on a fresh creation, not after rotation or a theme recreate,
        // and only when no session is wanted or running.
        if (saved == null && app.settings.automatic() && !app.wantSession && app.session == null) start();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the latest intent, since this single-top screen is reused
        // by returnFromNative.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // The notification's reconnect goes to the service with the current generation; the
        // browser notification opens the access panel; a plain open only brings the screen back.
        if ("RECONNECT".equals(intent.getAction()) && app.wantSession) {
            startForegroundService(new Intent(this, SessionService.class).setAction("RECONNECT")
                    .putExtra("generation", app.connectionGeneration));
        } else if ("BROWSER_MANAGEMENT".equals(intent.getAction())) browserManagement();
    }

    /**
     * permissions.returned() before advance lets a queued CarPlay action resume after the user
     * comes back from settings.
     */
    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        permissions.returned();
        advance();
        syncScreenAwake();
        // Posted rather than run, so the first refresh follows the rest of the resume work.
        main.post(refresh);
    }

    @Override protected void onPause() {
        resumed = false;
        main.removeCallbacks(refresh);
        super.onPause();
    }

    /**
     * Back leaves full screen first; only a second press leaves the screen.
     */
    @Override public void onBackPressed() {
        if (full) fullScreen(false);
        else super.onBackPressed();
    }

    /**
     * Used as the dialog condition, so dialog buttons do nothing once the activity is finishing or
     * destroyed.
     */
    private boolean live() { return !isFinishing() && !isDestroyed(); }

    /**
     * Any of these keeps a new connection from starting: a wanted or running session, a port
     * probe, a decoder self-test or a projection test.
     */
    private boolean busy() {
        return app.wantSession || app.session != null || app.probing || app.selfTestRunning
                || app.selfDecoder != null || app.projection.testing();
    }

    /** "开始连接": opens the stock guide of a passive wait, or starts a connection. */
    private void start() {
        LoopbackSession session = app.session;
        // During a passive wait the button reopens the stock guide instead of starting a second
        // connection.
        try {
            if (session != null && session.waitingForVivo()) {
                VivoBootstrap.NativeLaunch launch = session.vivoGuide();
                if (launch != null) launch.open(this);
                return;
            }
            if (session != null && session.waitingForHonor()) {
                HonorBootstrap.NativeLaunch launch = session.honorGuide();
                if (launch != null) launch.open(this);
                return;
            }
        } catch (Exception failure) {
            // Both bootstraps' Failure carry their code as the message.
            app.stage(String.valueOf(failure.getMessage()), "未能打开原厂向导");
            return;
        }
        // Checked after the wait cases, because a waiting session also counts as busy.
        if (busy()) { toast("请先停止当前连接或操作"); return; }
        // CarPlay output first passes through the permission queue; without a stored target the
        // user picks a car before connecting.
        if (!app.settings.carPlay()) connect();
        else carPlay(TargetDevicePrefs.INSTANCE.get(this) == null
                ? CarPlayPermissions.Action.SELECT_AND_CONNECT : CarPlayPermissions.Action.CONNECT);
    }

    private void connect() {
        // Checked again because connect can also be reached later from the permission flow or the
        // car picker.
        if (busy()) { toast("请先停止当前连接或操作"); return; }
        app.wantSession = true;
        // A user stop turned discovery off (ProbeApplication.stopSession); a CarPlay start turns it on.
        if (app.settings.carPlay()) app.carPlay.setDiscoveryEnabled(true);
        // Browser output also starts the projection service and the phone-side projection along
        // with the session.
        if (app.settings.browser()) {
            browser(true);
            app.projection.startFromPhone();
        }
        // SessionService accepts the start only with the current generation.
        startForegroundService(new Intent(this, SessionService.class).putExtra("generation", app.connectionGeneration));
        syncScreenAwake();
        render();
    }

    /**
     * The application performs the stop; the screen then releases the keep-awake flag and redraws.
     */
    private void stop(String reason) {
        app.stopRequested(reason);
        syncScreenAwake();
        render();
    }

    private void exit() {
        // The browser service is stopped before the session, and finishAndRemoveTask also drops
        // the task from recents.
        browser(false);
        stop("USER_EXIT");
        finishAndRemoveTask();
    }

    /** Starts or stops ProjectionService with the browserIntent / browserGeneration protocol. */
    private void browser(boolean on) {
        if (on) {
            // The generation grows only on an off-to-on change and on every stop: with generation
            // 3 running, stop makes 4 and the next start 5, while repeated starts stay at 5.
            if (!app.browserIntent) app.browserGeneration++;
            app.browserIntent = true;
            startForegroundService(new Intent(this, ProjectionService.class).setAction("START")
                    .putExtra("generation", app.browserGeneration));
        } else {
            app.browserIntent = false;
            app.browserGeneration++;
            app.projection.stop();
            stopService(new Intent(this, ProjectionService.class));
        }
    }

    /**
     * Choosing the same output does nothing; any other choice stops the session first, then stores
     * the value and syncs discovery and the browser service to it.
     */
    private void output(int value) {
        if (value == app.settings.output()) return;
        stop("USER_STOP");
        app.settings.output(value);
        app.carPlay.setDiscoveryEnabled(app.settings.carPlay());
        browser(app.settings.browser());
    }

    /**
     * Called from outside this class; it ends both the browser service and the session with a user
     * stop.
     */
    void disconnectFromNotification() {
        browser(false);
        stop("USER_STOP");
    }

    void refreshCarPlayHotspot() {
        TargetDevicePrefs.Target target = TargetDevicePrefs.INSTANCE.get(this);
        // An empty hint adds no line to the panel.
        String hint = app.carPlay.getHotspotHint();
        value(carPlayInfo, "目标车机：" + (target == null ? "未选择" : target.getName() + "（"
                + TargetDevicePrefs.INSTANCE.profile(this, target) + "）")
                + "\n状态：" + app.carPlay.getPhase().getLabel() + (hint.isEmpty() ? "" : "\n" + hint)
                + "\n" + RefineContent.carPlaySoundNote(app.selectedSource()));
    }

    /** Brings CarMode back in front of the stock UI; if Android refuses, the notification remains. */
    void returnFromNative(LoopbackSession source) {
        // The HONOR guide's own tasks are finished before this screen is brought back.
        if (source.source == SourceProfile.HONOR) HonorGuideActivity.finishOwnedTasks(this);
        try {
            // REORDER_TO_FRONT with SINGLE_TOP reuses the existing screen, whose onNewIntent then
            // runs with the new intent.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            app.logs.add("NATIVE_RETURN", "source=" + source.source);
        } catch (RuntimeException e) {
            app.logs.add("NATIVE_RETURN_FAILED", e.getClass().getSimpleName() + "; return through the notification");
        }
    }

    /**
     * Returns false when the screen is finishing or destroyed, so the caller knows nothing was
     * prepared.
     */
    boolean prepareVideoSizeCompatibility(LoopbackSession source) {
        if (!live()) return false;
        prepareVideoSizeRecovery();
        return true;
    }

    void prepareVideoSizeRecovery() {
        // Any gesture in progress is cancelled, the FPS rates restart and an open notice is
        // dismissed, since all of them refer to the old size.
        video.cancelGesture("VIDEO_SIZE_RECOVERY");
        fps.reset();
        notice.dismiss();
    }

    void syncScreenAwake() {
        // The screen stays awake only with the setting on and a session wanted or running; the
        // same answer goes to app.screenAwake.
        boolean awake = app.settings.keepScreenOn() && (app.wantSession || app.session != null);
        if (awake) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app.screenAwake.update(awake);
    }

    /** True only when the request dialog was started; the answer reaches the session below. */
    boolean requestVoicePermission() {
        // Only a resumed screen can show the dialog; false tells the caller the request was not
        // made.
        if (!resumed) return false;
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, VOICE);
        return true;
    }

    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        if (code == VOICE) {
            LoopbackSession session = app.session;
            // An empty result counts as denied.
            if (session != null) session.microphonePermissionResult(results.length > 0
                    && results[0] == PackageManager.PERMISSION_GRANTED);
            return;
        }
        // An empty answer means the dialog was interrupted.
        permissions.result(results.length == 0);
        advance();
    }

    private void carPlay(CarPlayPermissions.Action action) {
        // Queued first so the action survives when a permission dialog or settings screen
        // interrupts it.
        permissions.queue(action);
        advance();
    }

    private void advance() {
        CarPlayPermissions.Action action = permissions.action;
        // Nothing queued means nothing to continue.
        if (action == null) return;
        String[] missing = CarPlayPermissions.missing(action, granted(Manifest.permission.BLUETOOTH_CONNECT),
                granted(Manifest.permission.NEARBY_WIFI_DEVICES));
        // The queue decides from whether the screen is resumed and whether anything is missing:
        // request, explain, continue, stop or keep waiting.
        switch (permissions.advance(resumed, missing.length == 0)) {
            case REQUEST -> requestPermissions(missing, CARPLAY);
            case EXPLAIN -> styledDialogActions("需要权限", "CarPlay 需要“附近的设备”权限来连接车机的蓝牙和 Wi-Fi，请在设置中允许后返回。",
                    new String[]{"去设置"}, this::live, () -> {
                        permissions.openSettings(action);
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                    });
            // All permissions are present, so the queued action runs; selection actions open the
            // car picker with their follow-up step.
            case CONTINUE -> {
                switch (action) {
                    case SELECT -> chooseCar(null);
                    case SELECT_FOR_PROFILE -> chooseCar(this::chooseProfile);
                    case SELECT_AND_CONNECT -> chooseCar(this::connect);
                    // Covers the plain CONNECT action, taken when a target is already stored.
                    default -> connect();
                }
            }
            case STOP -> toast("未获得所需权限，无法使用 CarPlay");
            default -> { }
        }
    }

    private boolean granted(String permission) { return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED; }

    private void chooseCar(Runnable then) {
        // A missing adapter gives an empty list, which ends in the same toast as having no paired
        // devices.
        BluetoothAdapter adapter = getSystemService(BluetoothManager.class).getAdapter();
        List<BluetoothDevice> devices = adapter == null ? List.of() : new ArrayList<>(adapter.getBondedDevices());
        if (devices.isEmpty()) { toast("没有已配对的蓝牙设备，请先在系统设置中配对车机"); return; }
        String[] labels = new String[devices.size()];
        Runnable[] actions = new Runnable[devices.size()];
        for (int i = 0; i < labels.length; i++) {
            BluetoothDevice device = devices.get(i);
            // A device without a name is listed by its address.
            String name = device.getName() == null ? device.getAddress() : device.getName();
            labels[i] = name + "\n" + device.getAddress();
            actions[i] = () -> {
                // Stores the chosen car, runs the follow-up such as connect or the profile picker,
                // then redraws the panel.
                TargetDevicePrefs.INSTANCE.set(this, new TargetDevicePrefs.Target(device.getAddress(), name));
                if (then != null) then.run();
                render();
            };
        }
        styledDialogActions("选择车机", null, labels, this::live, actions);
    }

    private void chooseProfile() {
        // Runs after chooseCar has stored a target, so the profile is saved for that car.
        TargetDevicePrefs.Target target = TargetDevicePrefs.INSTANCE.get(this);
        HeadUnitProfile[] profiles = HeadUnitProfile.values();
        String[] labels = new String[profiles.length];
        Runnable[] actions = new Runnable[profiles.length];
        for (int i = 0; i < labels.length; i++) {
            HeadUnitProfile profile = profiles[i];
            labels[i] = profile.name();
            actions[i] = () -> TargetDevicePrefs.INSTANCE.setProfile(this, target, profile);
        }
        styledDialogActions("车机配置：" + target.getName(), null, labels, this::live, actions);
    }

    private void saveAddress() {
        String raw = address.getText().toString().trim();
        // An empty field clears the stored override.
        if (raw.isEmpty()) { DeviceIdentity.INSTANCE.setOverride(this, raw); toast("已清除本机蓝牙地址"); return; }
        // setOverride returns the stored form of the address, or null when it is rejected; the
        // field then shows the stored form.
        String saved = DeviceIdentity.INSTANCE.setOverride(this, raw);
        if (saved == null) { address.setError("蓝牙地址格式不正确，应为 AA:BB:CC:DD:EE:FF"); return; }
        address.setText(saved);
        toast("已保存本机蓝牙地址");
    }

    private void browserManagement() {
        ProjectionController projection = app.projection;
        // projection::enabled is the condition for all three actions, so they are disabled and
        // refused while the web entry is off.
        styledDialogActions("浏览器接入管理", (projection.authorized() ? "已有浏览器接入" : "尚无浏览器接入")
                        + "\n" + projection.status(), new String[]{"重新连接浏览器", "更换接收浏览器", "结束投屏"},
                projection::enabled, projection::reconnectBrowser, projection::replaceBrowser, projection::endProjection);
    }

    private void shareLog() {
        // A missing or unreadable export only marks the export unavailable, and render then shows
        // its error.
        LogExport.State state = app.logExport.state();
        // The file is opened first, so a deleted or unreadable export is reported instead of shared.
        try (InputStream check = getContentResolver().openInputStream(state.uri)) {
            if (check == null) throw new IOException("unreadable");
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, state.uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "分享日志"));
        } catch (Exception e) { app.logExport.unavailable(); }
    }

    private void fullScreen(boolean on) {
        full = on;
        scroll.setVisibility(on ? View.GONE : View.VISIBLE);
        // Full screen gives the preview height 0 with weight 1, so it fills the space the hidden
        // column frees; otherwise it is a fixed 220 dp.
        preview.setLayoutParams(new LinearLayout.LayoutParams(-1, on ? 0 : dp(220), on ? 1f : 0f));
    }

    /** Hands the waiting source bootstraps what they wait for; runs only while resumed. */
    private void handOff(LoopbackSession session) {
        // A changed counter is one new request; only the SourceProfile.OPPO source opens the
        // component, at most once per 10_000 ms, and requests inside that window are consumed
        // without opening.
        if (app.carPlusLaunchRequest != carPlusRequest) {
            carPlusRequest = app.carPlusLaunchRequest;
            long now = SystemClock.elapsedRealtime();
            if (app.activeSource == SourceProfile.OPPO && now - carPlusOpened >= 10_000) {
                carPlusOpened = now;
                launch(() -> startActivity(new Intent().setComponent(CARPLUS)));
            }
        }
        if (session == null || session.isClosing()) return;
        // Each take call hands out a pending launch once, so every launch runs on a single refresh
        // only.
        VivoBootstrap.NativeLaunch vivo = session.takeNativeLaunch();
        // The instruction toast is shown before the stock screen opens.
        if (vivo != null) launch(() -> { toast(vivo.instruction); vivo.open(this); });
        XiaomiBootstrap.NativeLaunch xiaomi = session.takeXiaomiLaunch();
        if (xiaomi != null) launch(() -> xiaomi.open(this));
        HonorBootstrap.NativeLaunch honor = session.takeHonorLaunch();
        if (honor != null) launch(() -> honor.open(this));
        // Nothing else starts a SAMSUNG session: it starts once Samsung's app is opened, and ends
        // with NATIVE_LAUNCH_FAILED when the app can't be opened (missing, its launch intent null).
        if (session.takeSamsungLaunch()) {
            // The session starts only after the launch intent was started without a
            // RuntimeException.
            if (launch(() -> startActivity(getPackageManager().getLaunchIntentForPackage(SourceProfile.SAMSUNG.pluginPackage))))
                session.start();
            else session.close("NATIVE_LAUNCH_FAILED");
        }
        // A receiver-home request brings the settings column back.
        if (session.takeReceiverHomeRequest()) fullScreen(false);
        app.checkVideoSizeCompatibility(session, app.surface != null);
        // One notice at a time; the audio notice comes before the resolution notice.
        if (notice.showing()) return;
        if (session.audioTunnelDetected.get() && !app.settings.interconnectAudioNoticeAcknowledged()) {
            notice.showAudio(session.source);
        } else if (app.settings.carPlay() && session.actualWidth() > 0 && (session.actualWidth() != 1280
                || session.actualHeight() != 720) && !app.settings.carPlayResolutionNoticeAcknowledged()) {
            notice.show(ProjectionNotice.Kind.RESOLUTION, "原厂画面为 " + session.actualWidth() + "×"
                    + session.actualHeight() + "，CarPlay 车机需要 1280×720。如车机画面不全，请调整原厂分辨率。",
                    RefineContent.resolutionPath(session.source));
        }
    }

    /**
     * Returns false and logs NATIVE_LAUNCH_FAILED when starting the activity throws a
     * RuntimeException.
     */
    private boolean launch(Runnable open) {
        try { open.run(); return true; }
        catch (RuntimeException e) { app.logs.add("NATIVE_LAUNCH_FAILED", e.getClass().getSimpleName() + ": " + e.getMessage()); return false; }
    }

    private void render() {
        LoopbackSession session = app.session;
        SourceProfile source = app.selectedSource();
        // Settings buttons and checkboxes are synced first, so they match the stored values after
        // any change.
        for (Runnable refresher : refreshers) refresher.run();
        value(status, state(session));
        channels.setChannels(session == null ? null : session.channelSnapshot());
        value(stats, stats(session, source));
        video.videoSize(app.videoWidth, app.videoHeight);
        visible(compatibility, app.videoSizeCompatibilityActive(session));
        boolean listening = session != null && session.microphoneActive();
        visible(microphone, listening);
        visible(stopMic, listening);
        StringBuilder text = new StringBuilder(RefineContent.intro(source)).append('\n');
        String[] steps = RefineContent.steps(source);
        // Steps are numbered from 1, so the first step reads "1. …".
        for (int i = 0; i < steps.length; i++) text.append('\n').append(i + 1).append(". ").append(steps[i]);
        for (String note : RefineContent.notes(source)) text.append("\n· ").append(note);
        if (app.settings.automatic()) text.append("\n自动连接：").append(RefineContent.auto(source));
        value(guide, text.toString());
        // The development tools entry needs debug mode and browser output together.
        visible(debugEntry, app.settings.debug() && app.settings.browser());
        visible(carPlayPanel, app.settings.carPlay());
        if (app.settings.carPlay()) refreshCarPlayHotspot();
        visible(browserPanel, app.settings.browser());
        if (app.settings.browser()) {
            ProjectionController projection = app.projection;
            List<ProjectionAddresses.Entry> routes = projection.addressDetails();
            // Three cases: web entry off, no address yet, or the address list to type in the car
            // browser, followed by the projection's status and sound lines.
            value(browserInfo, (!projection.enabled() ? "网页入口未开启" : routes.isEmpty()
                    ? "尚无可用地址，请连接热点后重试" : "在车机浏览器输入：\n" + ProjectionAddresses.display(routes))
                    + "\n" + projection.status() + "\n" + projection.browserStage()
                    + "\n声音：" + projection.soundStatus() + "\n" + projection.soundGuide());
            visible(continueStart, projection.startPending());
        }
        LogExport.State export = app.logExport.state();
        // While running it says so; after success it shows the directory and file name; otherwise
        // it shows the export's error text.
        value(exportInfo, export.running ? "正在导出日志…" : export.uri != null
                ? "已导出到 " + LogExport.DIRECTORY + export.name : export.error);
        share.setEnabled(export.uri != null);
        // The log snapshot is only read while the log view is visible.
        if (logText.getVisibility() == View.VISIBLE) value(logText, app.logs.snapshot(false));
    }

    private String state(LoopbackSession session) {
        StringBuilder text = new StringBuilder(app.status);
        // The last failure stays on screen until the application clears it.
        if (!app.connectionFailure.isEmpty()) text.append("\n上次失败：").append(app.connectionFailure);
        if (session == null) return text.toString();
        text.append('\n').append(session.source.label).append(" · ");
        if (session.isClosing()) text.append("正在结束连接");
        else if (session.preparingSource() || session.waitingForVivo() || session.waitingForHonor()) {
            text.append(session.sourceDetail());
        } else if (session.waitingForCmd()) text.append("等待 ").append(session.source.label).append(" 确认");
        else text.append("握手 ").append(session.handshakeState()).append(" · 通道 ")
                    .append(session.connectedChannels()).append("/7");
        if (session.previewFailed()) text.append("\n本机预览解码失败");
        if (!session.audioSupported()) text.append("\n当前组件版本不支持声音");
        return text.toString();
    }

    private String stats(LoopbackSession session, SourceProfile source) {
        // The requested size comes from the settings for the selected source; the last and
        // negotiated sizes are stored per source.
        int[] request = app.settings.request(this, source);
        String sizes = String.format(Locale.ROOT, "请求 %d×%d · 上次画面 %d×%d · 车联协商 %d×%d", request[0], request[1],
                app.settings.lastWidth(source), app.settings.lastHeight(source),
                app.settings.peerWidth(source), app.settings.peerHeight(source));
        // Without a session the FPS source is forgotten, so the next session's first sample is not
        // compared with old counters.
        if (session == null) { fpsSession = null; return sizes; }
        // session == fpsSession tells the monitor whether these counters continue from its
        // previous sample.
        fps.sample(SystemClock.elapsedRealtime(), session.videoPackets.get(), session.outputCount(),
                session.renderCount(), session == fpsSession, session.videoEpoch.get(), session.negotiatedFps);
        fpsSession = session;
        return String.format(Locale.ROOT, "帧率 收到 %.1f · 解码 %.1f · 显示 %.1f（协商 %d）\n画面 %d×%d · 已显示 %d 帧 · %s\n%s",
                fps.receivedRate, fps.outputRate, fps.renderRate, session.negotiatedFps, app.videoWidth,
                app.videoHeight, session.renderCount(), session.media3() ? "Media3" : "MediaCodec", sizes);
    }

    /**
     * Shows a dialog with a message and one button per non-null label. A button is enabled when it
     * has an action and the condition holds; its click posts a StyledDialogRunnable.
     */
    private void styledDialogActions(String title, String message, String[] labels, BooleanSupplier condition,
                                     Runnable... actions) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), dp(8));
        if (message != null) text(box, message, 15, false);
        ScrollView holder = new ScrollView(this);
        holder.addView(box);
        AlertDialog dialog = new AlertDialog.Builder(this, dark ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
                : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(title).setView(holder).setNegativeButton("关闭", null).create();
        // Null labels are skipped but keep their index, so action i always belongs to label i.
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == null) continue;
            // The enabled state is fixed when the dialog opens and is checked again with the
            // condition on click.
            boolean enabled = actions[i] != null && condition.getAsBoolean();
            Runnable post = new StyledDialogRunnable(enabled, condition, dialog, actions, i);
            // The click is posted, so the action runs after the click handling returns.
            button(box, labels[i], () -> main.post(post)).setEnabled(enabled);
        }
        dialog.show();
    }

    /** Runs a styled dialog's action if it is still allowed, after closing the dialog. */
    static void runStyledDialogAction(boolean enabled, BooleanSupplier condition, AlertDialog dialog,
                                              Runnable[] actions, int index) {
        // The condition is read again at click time, so a dialog left open after the state changed
        // does nothing.
        if (!enabled || !condition.getAsBoolean()) return;
        dialog.dismiss();
        actions[index].run();
    }

    /** A button that shows "title：current label" and offers the labels in a dialog. */
    private void choice(LinearLayout root, String title, String[] labels, IntSupplier current, IntConsumer choose) {
        Button button = button(root, title, null);
        refreshers.add(() -> value(button, title + "：" + labels[current.getAsInt()]));
        button.setOnClickListener(view -> {
            // The check mark goes on a copy, so the labels used by the refresher stay unmarked.
            String[] marked = labels.clone();
            Runnable[] actions = new Runnable[labels.length];
            for (int i = 0; i < labels.length; i++) {
                int selected = i;
                // The current value is shown checked and without an action.
                if (i == current.getAsInt()) marked[i] = "✓ " + labels[i];
                else actions[i] = () -> { choose.accept(selected); render(); };
            }
            styledDialogActions(title, null, marked, this::live, actions);
        });
    }

    /**
     * A click stores the new state and redraws; the refresher keeps the box in line with the
     * stored value when something else changes it.
     */
    private void toggle(LinearLayout root, String title, BooleanSupplier get, Consumer<Boolean> set) {
        CheckBox box = new CheckBox(this);
        box.setText(title);
        box.setTextSize(16);
        box.setTextColor(foreground);
        box.setOnClickListener(view -> { set.accept(box.isChecked()); render(); });
        // setChecked only runs on a difference, so unchanged boxes are left alone on every
        // refresh.
        refreshers.add(() -> { if (box.isChecked() != get.getAsBoolean()) box.setChecked(get.getAsBoolean()); });
        root.addView(box, new LinearLayout.LayoutParams(-1, -2));
    }

    private LinearLayout section(LinearLayout root, String title) {
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        root.addView(section, new LinearLayout.LayoutParams(-1, -2));
        text(section, title, 20, true);
        return section;
    }

    private TextView text(LinearLayout root, String value, int sp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(foreground);
        view.setPadding(0, dp(8), 0, dp(8));
        if (bold) view.setTypeface(null, Typeface.BOLD);
        root.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    /**
     * A null action adds no listener; choice sets its own listener afterwards.
     */
    private Button button(LinearLayout root, String value, Runnable action) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        if (action != null) button.setOnClickListener(view -> action.run());
        root.addView(button, new LinearLayout.LayoutParams(-1, -2));
        return button;
    }

    /** Sets text only when it differs, so selections survive the 750 ms refreshes. */
    private static void value(TextView view, String next) {
        // contentEquals compares the characters with the current CharSequence, so unchanged text
        // is not set again.
        if (!next.contentEquals(view.getText())) view.setText(next);
    }

    private static void visible(View view, boolean shown) { view.setVisibility(shown ? View.VISIBLE : View.GONE); }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(20) is 55 and dp(8) is 22.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
