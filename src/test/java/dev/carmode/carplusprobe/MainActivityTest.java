/*
 * The main screen's jobs, each driven through MainActivity as the start creates it (Start.open)
 * and with the start's own actions (Start.act): settings, the connection lifecycle, the hand-offs
 * to the stock apps, the guidance and notices, the tools, CarPlay's car and address (an empty field
 * clears it), the notification intents with the browser panel, the logs, and the voice permission;
 * plus the error paths the screen checks (malformed Bluetooth address, starting while busy,
 * Samsung's app missing).
 */
package dev.carmode.carplusprobe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import io.github.lantevik.cardeck.bt.TargetDevicePrefs;
import io.github.lantevik.cardeck.util.DeviceIdentity;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test drives a MainActivity opened by Start.open through Start.act lines: "tap <label>",
 * "wait <ms>", "type <field> <text>", "screen", which returns the visible text checked with
 * contains, and "back".
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tests can deliver new intents and pause the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ProbeApplication app;

    @Before public void open() throws Exception {
        controller = Start.open();
        activity = controller.get();
        app = (ProbeApplication) activity.getApplication();
    }

    /**
     * Each test ends by stopping with USER_EXIT, whatever it started.
     */
    @After public void close() { app.stopSession("USER_EXIT"); }

    private String act(String line) throws Exception { return Start.act(activity, line); }

    /**
     * A LoopbackSession the application never started. It logs into app.logs and ignores terminal,
     * size and format events. Tests assign it to app.session so the screen reacts as if a session
     * of that source were running.
     */
    private LoopbackSession session(SourceProfile source) {
        return new LoopbackSession(app, new LoopbackSession.Events() {
            @Override public void log(String tag, String detail) { app.logs.add(tag, detail); }
            @Override public void terminal(String reason) { }
            @Override public void videoSize(int width, int height) { }
            @Override public void format(int width, int height, int fps) { }
        }, source, AudioProfile.UNSUPPORTED, 1280, 720);
    }

    @Test public void settingsFollowTheChoicesAndOfferNoEasyConn() throws Exception {
        act("tap 车联来源");
        act("tap " + SourceProfile.VIVO.label);
        // Choosing SourceProfile.VIVO's label stores source mode 2.
        assertEquals(2, app.settings.sourceMode());
        act("tap 输出");
        assertFalse(act("screen").contains("亿连车机"));
        act("tap CarPlay 车机");
        assertTrue(app.settings.carPlay());
        act("tap 分辨率");
        act("tap " + VideoRequest.label(VideoRequest.COMPATIBLE));
        assertEquals(VideoRequest.COMPATIBLE, app.settings.resolution());
        act("tap 拉伸填满画面");
        act("tap 双指触控");
        act("tap 详细日志");
        // After the three toggle taps, stretch and two-finger touch are on and detailed logging is
        // off.
        assertTrue(app.settings.stretch() && app.settings.twoFinger() && !app.logs.detailed());
        // Debug plus browser output is the only way to ProjectionActivity.
        act("tap 输出");
        act("tap 车机浏览器");
        act("tap 调试模式");
        act("tap 浏览器投屏开发工具");
        assertEquals(ProjectionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        act("tap 主题");
        act("tap 深色");
        // The dark-theme choice is stored as theme 2.
        assertEquals(2, app.settings.theme());
    }

    @Test public void startsOnceShowsStatusStopsExitsAndStartsAutomatically() throws Exception {
        act("tap 开始连接");
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(SessionService.class.getName(), start.getComponent().getClassName());
        // The service intent carries the current connection generation, and -1 would show it was
        // missing.
        assertEquals(app.connectionGeneration, start.getLongExtra("generation", -1));
        assertTrue(app.wantSession);
        // A requested session keeps the screen on through the window's flags.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        act("tap 开始连接");
        // A second start while one is wanted starts no service and only shows the busy toast.
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals("请先停止当前连接或操作", ShadowToast.getTextOfLatestToast());
        app.stage("STAGE_SHOWN", "状态可见");
        // The screen picks up the stage only on a later refresh, hence the 800 ms wait.
        act("wait 800");
        assertTrue(act("screen").contains("STAGE_SHOWN: 状态可见"));
        long generation = app.connectionGeneration;
        act("tap 停止连接");
        assertFalse(app.wantSession);
        // Stopping clears wantSession and moves the generation on by exactly one, so a generation
        // of 5 becomes 6.
        assertEquals(generation + 1, app.connectionGeneration);
        act("tap 退出");
        assertTrue(activity.isFinishing());
        app.settings.flag("automatic", true);
        // With the automatic flag set, a freshly opened screen starts the service on its own.
        assertNotNull(shadowOf(Start.open().get()).getNextStartedService());
    }

    @Test public void handsTheStockAppsWhatTheyWaitFor() throws Exception {
        app.activeSource = SourceProfile.OPPO;
        // Raising the launch request with an active source makes the screen start that source's
        // component within the next wait.
        app.carPlusLaunchRequest++;
        act("wait 800");
        assertEquals(new ComponentName("com.oplus.ocar", "com.oplus.ocar.CarlifeActivity"),
                shadowOf(activity).getNextStartedActivity().getComponent());
        // Nothing but the screen starts a SAMSUNG session, once it has opened Samsung's app.
        ComponentName samsungApp = new ComponentName(SourceProfile.SAMSUNG.pluginPackage, "Launcher");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(samsungApp);
        // Registers a launcher activity for SourceProfile.SAMSUNG's package, so the screen has an
        // app to open before the session goes on to CONNECTING.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(samsungApp, launcher);
        LoopbackSession samsung = session(SourceProfile.SAMSUNG);
        app.session = samsung;
        act("wait 800");
        assertTrue(app.logs.snapshot().contains(" CONNECTING "));
        // A prepared Xiaomi source brings CarMode back in front.
        app.session = session(SourceProfile.XIAOMI);
        app.wantSession = true;
        // With wantSession set, the prepared Xiaomi session makes the screen reorder MainActivity
        // to the front. "wait 0" only runs what was already posted.
        app.nativePrepared(app.session);
        act("wait 0");
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertNotEquals(0, back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Closes the SAMSUNG session this test built, which is no longer app.session.
        samsung.close("USER_STOP");
    }

    /**
     * Here no launcher activity exists for SAMSUNG's package, so the session ends with
     * NATIVE_LAUNCH_FAILED. The loop allows it about three seconds, 30 waits of 100 ms.
     */
    @Test public void samsungWithoutItsAppEndsTheSessionInsteadOfWaiting() throws Exception {
        app.settings.sourceMode(SourceProfile.SAMSUNG_MODE);
        assertTrue(app.startSession());
        for (int i = 0; i < 30 && app.session != null; i++) act("wait 100");
        assertNull(app.session);
        assertEquals("NATIVE_LAUNCH_FAILED", app.connectionFailure);
    }

    @Test public void guidanceAndAudioNoticeFollowTheSource() throws Exception {
        app.settings.sourceMode(1);
        app.settings.flag("automatic", true);
        act("wait 800");
        String screen = act("screen");
        // Source mode 1 shows the guidance for SourceProfile.OPPO, and the automatic flag adds its
        // auto text.
        assertTrue(screen.contains(RefineContent.intro(SourceProfile.OPPO)));
        assertTrue(screen.contains(RefineContent.auto(SourceProfile.OPPO)));
        LoopbackSession session = session(SourceProfile.OPPO);
        // A detected audio tunnel on the current session is what brings up the audio notice.
        // Tapping its button stores the acknowledgement in settings.
        session.audioTunnelDetected.set(true);
        app.session = session;
        act("wait 800");
        assertTrue(act("screen").contains(ProjectionNotice.AUDIO_MESSAGE));
        act("tap 我知道了");
        assertTrue(app.settings.interconnectAudioNoticeAcknowledged());
    }

    @Test public void toolsProbeTheSourceAndChooseTheDecoder() throws Exception {
        // The self-test needs no preview; it runs to its result (under Robolectric its encoder fails).
        act("tap 解码自测");
        for (int i = 0; i < 50 && app.selfTestRunning; i++) act("wait 100");
        assertTrue(app.status.startsWith("SELF_TEST_FAILED"));
        act("tap 解码器");
        act("tap Media3");
        // Choosing Media3 stores decoder 1.
        assertEquals(1, app.settings.decoder());
        act("tap 端口探测");
        // The port probe is polled for up to ten seconds until its status reports it has finished.
        for (int i = 0; i < 100 && !app.status.startsWith("PROBE_FINISHED"); i++) act("wait 100");
        assertTrue(app.status.startsWith("PROBE_FINISHED"));
    }

    @Test public void carPlayAsksForBluetoothPicksTheCarAndChecksTheAddress() throws Exception {
        act("tap 输出");
        act("tap CarPlay 车机");
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("00:11:22:33:44:55")));
        act("tap 选择车机");
        // Without the permission, choosing a car asks for BLUETOOTH_CONNECT alone. The test then
        // grants it and replays the result under request code 2, which lets the bonded device be
        // listed.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_GRANTED});
        act("tap 00:11:22:33:44:55");
        assertEquals("00:11:22:33:44:55", TargetDevicePrefs.INSTANCE.get(app).getAddress());
        act("type bt-address 12:34");
        act("tap 保存蓝牙地址");
        // A partial address such as 12:34 is refused with the format message, and nothing is
        // saved.
        assertTrue(act("screen").contains("！蓝牙地址格式不正确"));
        act("type bt-address a4:b1:c2:d3:e4:f5");
        act("tap 保存蓝牙地址");
        // A valid lower-case address is saved in upper case.
        assertEquals("A4:B1:C2:D3:E4:F5", DeviceIdentity.INSTANCE.overrideBluetoothMac(app));
        act("type bt-address ");
        act("tap 保存蓝牙地址");
        // An empty field removes the override, so it reads back as null, and the screen confirms
        // this with a toast.
        assertNull(DeviceIdentity.INSTANCE.overrideBluetoothMac(app));
        assertEquals("已清除本机蓝牙地址", ShadowToast.getTextOfLatestToast());
    }

    @Test public void notificationIntentsOpenTheBrowserPanelReconnectAndDisconnect() throws Exception {
        controller.newIntent(new Intent(app, MainActivity.class).setAction("BROWSER_MANAGEMENT"));
        // The BROWSER_MANAGEMENT intent opens the browser panel, where the change entry is shown
        // as unavailable.
        assertTrue(act("screen").contains("更换接收浏览器（不可用）"));
        act("back");
        app.settings.output(AppSettings.BROWSER);
        act("tap 开始连接");
        assertTrue(app.projection.requested() && app.browserIntent);
        controller.newIntent(new Intent(app, MainActivity.class).setAction("RECONNECT"));
        Intent reconnect = null;
        // Drains every started service and keeps the last, which must be the RECONNECT one
        // carrying the current generation.
        for (Intent next; (next = shadowOf(activity).getNextStartedService()) != null; ) reconnect = next;
        assertEquals("RECONNECT", reconnect.getAction());
        assertEquals(app.connectionGeneration, reconnect.getLongExtra("generation", -1));
        activity.disconnectFromNotification();
        // Disconnecting from the notification clears the wanted session, the browser intent and
        // the projection request together.
        assertFalse(app.wantSession || app.browserIntent || app.projection.requested());
    }

    @Test public void logsShowClearAndExport() throws Exception {
        app.logs.add("LINE_SHOWN", "x");
        act("tap 查看日志");
        act("wait 800");
        assertTrue(act("screen").contains("LINE_SHOWN"));
        act("tap 清空日志");
        assertFalse(app.logs.snapshot().contains("LINE_SHOWN"));
        act("tap 导出日志");
        // The export is polled for up to five seconds while it is running.
        for (int i = 0; i < 50 && app.logExport.state().running; i++) act("wait 100");
        act("wait 800");
        LogExport.State state = app.logExport.state();
        // A missing uri fails the test with the export's error as the message.
        assertNotNull(state.error, state.uri);
        assertTrue(act("screen").contains("已导出到 " + LogExport.DIRECTORY + state.name));
        act("tap 测试音频焦点");
        assertEquals("已获得音频焦点", ShadowToast.getTextOfLatestToast());
        assertTrue(act("screen").contains("技术支持"));
    }

    @Test public void voicePermissionIsAskedOnlyWhileInFront() {
        // While the activity is resumed the request goes out and returns true; after the pause it
        // returns false.
        assertTrue(activity.requestVoicePermission());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        controller.pause();
        assertFalse(activity.requestVoicePermission());
    }
}
