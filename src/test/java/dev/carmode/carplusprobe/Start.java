/*
 * The start: runs the app under Robolectric, the host here. main runs this class through
 * JUnitCore; Robolectric creates ProbeApplication from the manifest, and open() creates
 * MainActivity from the launcher intent as Android would. Then each line of standard input is one
 * user action, done by act(): "tap <text or tag>", "type <tag> <text>", "screen" (the visible
 * texts of the screen and its dialogs), "shot <file.png>", "wait <ms>", "back" and "quit". While
 * no line is waiting the main looper and the clock keep running, so the app's servers and timers
 * stay live, and services() plays Android's part for the services the app starts and stops. The
 * tests drive MainActivity through open() and act() too.
 */
package dev.carmode.carplusprobe;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final Map<String, ServiceController<?>> services = new HashMap<>();

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static ActivityController<MainActivity> open() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        run(0);
        return controller;
    }

    @Test public void start() throws Exception {
        // The phone's user has allowed what the app asks for (the tests answer for themselves).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> controller = open();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) { }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println(act(controller.get(), "screen"));
        while (true) {
            String line;
            while ((line = lines.poll(50, TimeUnit.MILLISECONDS)) == null) { run(50); services(); }
            if (line.trim().equals("quit")) return;
            System.out.println(act(controller.get(), line));
            services();
        }
    }

    /** Plays Android's part for services: runs those the app starts, ends those it or they stop. */
    @SuppressWarnings("unchecked")
    private static void services() throws Exception {
        ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = android.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) services.put(name, Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(name), intent).create());
            services.get(name).withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = android.getNextStoppedService()) != null; ) {
            ServiceController<?> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
    }

    /** Does one action and lets the posted work run; returns what it has to say. */
    static String act(Activity activity, String line) throws Exception {
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        List<View> roots = roots(activity);
        switch (words[0]) {
            case "tap" -> {
                View view = find(roots, rest);
                if (view == null) return "找不到：" + rest;
                if (!view.isEnabled()) return "不可用：" + rest;
                view.performClick();
            }
            case "type" -> {
                String[] parts = rest.split(" ", 2);
                View view = find(roots, parts[0]);
                if (!(view instanceof TextView field)) return "找不到输入框：" + parts[0];
                field.setText(parts.length > 1 ? parts[1] : "");
            }
            case "screen" -> {
                StringBuilder text = new StringBuilder();
                for (View root : roots) describe(root, text);
                CharSequence toast = ShadowToast.getTextOfLatestToast();
                return text.append(toast == null ? "" : "提示：" + toast).toString().trim();
            }
            case "shot" -> {
                View top = roots.get(roots.size() - 1);
                Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
                top.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(rest)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            }
            case "wait" -> run(Long.parseLong(rest));
            case "back" -> {
                if (roots.size() > 1) ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)
                        .reduce((first, last) -> last).ifPresent(Dialog::cancel);
                else activity.onBackPressed();
            }
            default -> { return "未知操作：" + line; }
        }
        run(0);
        return "好";
    }

    /** Lets the main looper and the clock run for ms milliseconds, in real time too. */
    static void run(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's window first, then every dialog that is showing, topmost last. */
    static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    /** The topmost shown view whose tag or text is the key, else whose text starts with it. */
    static View find(List<View> roots, String key) {
        List<View> views = new ArrayList<>();
        for (int i = roots.size() - 1; i >= 0; i--) collect(roots.get(i), views);
        for (View view : views) if (key.equals(view.getTag()) || view instanceof TextView text && key.contentEquals(text.getText())) return view;
        for (View view : views) if (view instanceof TextView text && !key.isEmpty() && text.getText().toString().startsWith(key)) return view;
        return null;
    }

    private static void collect(View view, List<View> into) {
        if (!view.isShown()) return;
        into.add(view);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), into);
    }

    private static void describe(View root, StringBuilder out) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View view : views) {
            if (!(view instanceof TextView text)) continue;
            String value = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "（" + text.getHint() + "）";
            if (value.isEmpty() && view.getTag() == null) continue;
            out.append(view instanceof CompoundButton box ? (box.isChecked() ? "[x] " : "[ ] ") : "")
                    .append(value).append(view.getTag() == null ? "" : " #" + view.getTag())
                    .append(view.isEnabled() ? "" : "（不可用）")
                    .append(text.getError() == null ? "" : " ！" + text.getError()).append('\n');
        }
    }
}
