/*
 * Debug screen that starts and stops browser projection through ProjectionService and shows the
 * addresses a car browser should open. It also offers a synthetic test picture. Button actions
 * change the shared ProbeApplication state: the browser intent flag, its generation counter and
 * the projection controller. A main-thread loop calls render every 750 ms while the activity is
 * resumed, so the enabled buttons, the status and the statistics follow the controller's live
 * state without callbacks.
 */
package dev.carmode.carplusprobe;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

public final class ProjectionActivity extends Activity {
    /**
     * Main-thread handler that runs the refresh loop, so render always touches views on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private ProbeApplication app;
    private TextView status, addresses, code, stats;
    private Button start, stop, test, endTest;
    private final Runnable refresh = new Runnable() {
        // Re-posts itself after each render; onPause removes it, which ends the loop.
        @Override public void run() { render(); main.postDelayed(this, 750); }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ProbeApplication) getApplication();
        // The screen closes at once unless both the debug and the browser settings are on, so no
        // view is built in that case.
        if (!app.settings.debug() || !app.settings.browser()) { finish(); return; }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().setStatusBarColor(0xfff2f5f9);
        getWindow().setNavigationBarColor(0xfff2f5f9);
        // Keeps the screen on while this page is shown, so the address stays readable during
        // setup.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(24), dp(24), dp(28));
        root.setBackgroundColor(0xfff2f5f9);
        scroll.addView(root);
        setContentView(scroll);
        text(root, "CarMode / 浏览器投屏", 26, true);
        text(root, "开发工具 · 合成来源不能代表实车", 14, false);
        text(root, "按首页「连接帮助」完成组网，再在车机浏览器打开下方地址。", 17, false);
        status = text(root, "", 18, true);
        addresses = text(root, "", 22, true); addresses.setTextIsSelectable(true);
        code = text(root, "", 24, true); code.setTextIsSelectable(true);
        start = button(root, "启动浏览器投屏", () -> service("START"));
        stop = button(root, "停止投屏", () -> service("STOP"));
        button(root, "复制连接地址", () -> {
            // Copies only the first address, so its order in the projection's list decides which
            // one is copied.
            java.util.List<String> values = app.projection.addresses();
            if (!values.isEmpty()) {
                ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
                        ClipData.newPlainText("CarMode", values.get(0)));
                Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
            }
        });
        text(root, "原厂画面", 20, true);
        text(root, "启动投屏后，返回首页按原流程连接车联。浏览器可单指点击、拖动。手机选择互联音频后，在浏览器点击“开启声音”可播放音乐与导航；蓝牙通道仍走蓝牙。", 16, false);
        button(root, "返回首页连接车联", this::finish);
        text(root, "连接自测", 20, true);
        text(root, "断开原厂车联后，可播放 720p 测试画面。点击浏览器画面会移动十字线。此测试不代表原厂车联已兼容。", 16, false);
        test = button(root, "播放测试画面", () -> service("TEST"));
        endTest = button(root, "结束测试画面", () -> app.projection.stopSynthetic());
        stats = text(root, "", 13, false);
    }

    private void service(String action) {
        try {
            if ("TEST".equals(action)) app.projection.startSynthetic();
            else if ("STOP".equals(action)) {
                // Stopping clears the intent and bumps the generation, so a start request still
                // carrying the old generation can be told apart from later ones.
                app.browserIntent = false;
                app.browserGeneration++;
                app.projection.stop();
                stopService(new Intent(this, ProjectionService.class));
            } else {
                // The generation is bumped only when moving from not wanted to wanted; pressing
                // start again while already wanted keeps the same generation.
                if (!app.browserIntent) app.browserGeneration++;
                app.browserIntent = true;
                // The generation travels in the start intent so the service can match the request
                // against the application's current value.
                startForegroundService(new Intent(this, ProjectionService.class)
                        .setAction("START")
                        .putExtra("generation", app.browserGeneration));
            }
        } catch (Exception error) { Toast.makeText(this, "无法执行，请检查开发会话状态", Toast.LENGTH_SHORT).show(); }
    }

    private void render() {
        ProjectionController projection = app.projection;
        boolean enabled = projection.enabled();
        value(status, projection.status());
        java.util.List<ProjectionAddresses.Entry> routes = projection.addressDetails();
        // The address text has three states: disabled, enabled with no usable route, or the
        // labelled list from ProjectionAddresses.display.
        value(addresses, enabled
                ? (routes.isEmpty() ? "尚无可用地址，请连接热点后重试"
                : ProjectionAddresses.display(routes))
                : "启动后显示连接地址");
        // The code view is always emptied here.
        value(code, "");
        start.setEnabled(!enabled);
        stop.setEnabled(enabled);
        // The test picture can start only when no test is running, no session object exists and
        // none is wanted, which matches the on-screen note that the car link must be disconnected
        // first.
        test.setEnabled(!projection.testing() && app.session == null && !app.wantSession);
        endTest.setEnabled(projection.testing());
        JSONObject parameters = projection.snapshot();
        value(stats, "来源：" + (projection.testing() ? "合成测试" : "原厂车联") +
                "\n画面：" + parameters.optInt("width") + " × " + parameters.optInt("height") +
                "\n测试触控 / 释放：" + projection.syntheticTouches + " / " + projection.syntheticReleases);
    }

    private static void value(TextView view, String next) {
        // Text is set only when it differs, so the selectable address and code views keep any
        // selection across the 750 ms refreshes.
        if (!next.contentEquals(view.getText())) view.setText(next);
    }
    @Override protected void onResume() { super.onResume(); main.post(refresh); }
    @Override protected void onPause() { main.removeCallbacks(refresh); super.onPause(); }
    private TextView text(LinearLayout root, String value, int sp, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(0xff1b2d45); view.setPadding(0, dp(10), 0, dp(10));
        if (bold) view.setTypeface(null, Typeface.BOLD); root.addView(view, new LinearLayout.LayoutParams(-1, -2)); return view;
    }
    private Button button(LinearLayout root, String value, Runnable action) {
        Button button = new Button(this); button.setText(value); button.setAllCaps(false); button.setOnClickListener(v -> action.run());
        root.addView(button, new LinearLayout.LayoutParams(-1, dp(56))); return button;
    }
    /**
     * Converts density-independent pixels to pixels using the display density, rounded; 24 dp at
     * density 2.0 gives 48.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
