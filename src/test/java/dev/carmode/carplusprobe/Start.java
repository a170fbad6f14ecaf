/*
 * The start: runs the app under Robolectric, the host here. main runs this class through JUnitCore;
 * Robolectric creates ProbeApplication from the manifest, and open() creates MainActivity from the
 * launcher intent as Android would. Then each line of standard input is one user action, done by
 * act() on the top screen: "tap <text or tag>", "type <tag> <text>", "screen" (the visible texts of
 * the screen and its dialogs, a permission request, the shown notifications and the hand-offs to
 * other apps), "shot <file.png>", "wait <ms>", "back", "touch <x> <y> [<x2> <y2>]", "allow",
 * "deny", "notify <title or action>", "install <package>[/<activity>] <versionCode>", "pair
 * <address> <name>", "open" and "quit". While no line is waiting the main looper and the clock keep
 * running in step with real time, so the app's servers, timers and player stay live, and android()
 * plays Android's part: services() for the services the app starts and stops, activities() for its
 * screens, and show() for the surfaces of the shown SurfaceViews. The phone grants no permission
 * until asked. Its AVC decoder and encoder (ShownFrames, through jcodec) take a 1280x720 picture's
 * bytes, decode and encode for real, hand out their pictures as images, offer all their input
 * buffers when asynchronous, and report each decoded frame rendered onto a surface; the decoder is
 * listed among the phone's codecs, JpegEncoder compresses YuvImage's NV21 pictures, and the
 * microphone gives silence at its own pace. The tests drive MainActivity through open() and act()
 * too.
 */
package dev.carmode.carplusprobe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.IAudioService;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Start.ShownFrames.class, Start.JpegEncoder.class})
public class Start {
    private static final Map<String, ServiceController<?>> services = new HashMap<>();
    /** The app's open screens, topmost last; the hand-offs to other apps not yet shown. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private static final List<String> handOffs = new ArrayList<>();
    /** What takes back each shown screen's surfaces. */
    private static final Map<Activity, List<Runnable>> surfaces = new HashMap<>();
    private static final Set<BluetoothDevice> paired = new HashSet<>();
    /** The permission dialog's request while it waits for allow or deny. */
    private static Intent asking;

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
        // A phone's AVC codecs take a 1280x720 picture's bytes; each codec decodes or encodes with
        // its own jcodec coder (ShownFrames). The decoder is listed among the phone's codecs, as
        // Media3 looks for it there and creates it by that name.
        int bytes = 1280 * 720 * 3 / 2;
        ShadowMediaCodec.CodecConfig decoder = new ShadowMediaCodec.CodecConfig(bytes, bytes, ShownFrames::decode);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, decoder);
        ShadowMediaCodec.addDecoder(ShownFrames.DECODER, decoder);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(bytes, bytes, ShownFrames::encode));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(ShownFrames.DECODER)
                .setIsSoftwareOnly(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
        // A phone's audio service lists the active recordings (none of the app's own here); the
        // other calls go on to Robolectric's. Its microphone hears silence: each read gets the
        // 16 kHz mono PCM16 bytes that have come in since the last one, at most the buffer.
        IAudioService audio = IAudioService.Stub.asInterface(ServiceManager.getService(Context.AUDIO_SERVICE));
        ShadowServiceManager.addBinderService(Context.AUDIO_SERVICE, IAudioService.class,
                answering(IAudioService.class, audio, "getActiveRecordingConfigurations", new ArrayList<>()));
        long[] heard = {System.nanoTime()};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                long now = System.nanoTime(), count = Math.min(size, (now - heard[0]) * 32_000 / 1_000_000_000) & ~1;
                heard[0] += count * 1_000_000_000 / 32_000;
                if (count == size) heard[0] = now;
                Arrays.fill(data, offset, offset + (int) count, (byte) 0);
                return (int) count;
            }
        });
        screens.add(open());
        android();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) { }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println(act(top(), "screen"));
        while (true) {
            String line;
            while ((line = lines.poll()) == null) idle(50);
            if (line.trim().equals("quit")) return;
            // "wait" lets time pass as between lines, with Android's part played meanwhile.
            if (line.trim().startsWith("wait ")) idle(Long.parseLong(line.trim().substring(5)));
            System.out.println(line.trim().startsWith("wait ") ? "好" : act(top(), line));
            android();
        }
    }

    private static void idle(long ms) throws Exception {
        for (long done = 0; done < ms; done += 50) { run(50); android(); }
    }

    private static Activity top() { return screens.isEmpty() ? null : screens.get(screens.size() - 1).get(); }

    /** Plays Android's part for services, activities and the top screen's surfaces. */
    private static void android() throws Exception {
        services();
        activities();
        Activity top = top();
        if (top != null && !surfaces.containsKey(top)) { run(0); show(top); }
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

    /**
     * Plays Android's part for activities: one of the app's own opens on top, or comes back with
     * onNewIntent when it is open already (clearing those above it for CLEAR_TOP); another app's
     * is only named on the next screen, and the permission dialog waits for allow or deny; a
     * finished screen closes and the one below resumes.
     */
    private static void activities() throws Exception {
        String own = RuntimeEnvironment.getApplication().getPackageName();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            ComponentName component = intent.getComponent();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) { asking = intent; continue; }
            if (component == null || !component.getPackageName().equals(own)) {
                handOffs.add("打开：" + (component == null ? intent.getAction() : component.flattenToShortString()));
                continue;
            }
            int at = screens.size() - 1;
            while (at >= 0 && !screens.get(at).get().getClass().getName().equals(component.getClassName())) at--;
            if (at < 0) {
                if (!screens.isEmpty()) cover(screens.get(screens.size() - 1));
                screens.add(Robolectric.buildActivity(Class.forName(component.getClassName())
                        .asSubclass(Activity.class), intent).setup());
                continue;
            }
            ActivityController<? extends Activity> screen = screens.remove(at);
            if (at < screens.size()) {
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) while (screens.size() > at) close(screens.remove(at));
                else cover(screens.get(screens.size() - 1));
                uncover(screen);
            }
            screens.add(screen);
            screen.newIntent(intent);
        }
        boolean uncover = false;
        for (ActivityController<? extends Activity> screen : List.copyOf(screens)) {
            if (!screen.get().isFinishing()) continue;
            uncover |= screen == screens.get(screens.size() - 1);
            screens.remove(screen);
            close(screen);
        }
        if (uncover && !screens.isEmpty()) uncover(screens.get(screens.size() - 1));
    }

    private static void cover(ActivityController<? extends Activity> screen) {
        hide(screen.get());
        screen.windowFocusChanged(false).pause().stop();
    }

    private static void uncover(ActivityController<? extends Activity> screen) { screen.restart().start().resume().windowFocusChanged(true); }

    private static void close(ActivityController<? extends Activity> screen) { hide(screen.get()); screen.close(); }

    /** Gives each shown SurfaceView of the screen a valid surface, as the window system does. */
    private static void show(Activity activity) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        List<Runnable> hides = new ArrayList<>();
        for (View view : views) {
            if (!(view instanceof SurfaceView surface)) continue;
            int width = Math.max(1, view.getWidth()), height = Math.max(1, view.getHeight());
            // Robolectric's holder, with the surface of an ImageReader: a valid one, unlike a SurfaceTexture's here.
            ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            var fake = shadowOf(surface).getFakeSurfaceHolder();
            SurfaceHolder holder = answering(SurfaceHolder.class, fake, "getSurface", reader.getSurface());
            List<SurfaceHolder.Callback> callbacks = new ArrayList<>(fake.getCallbacks());
            for (SurfaceHolder.Callback callback : callbacks) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
            }
            hides.add(() -> { callbacks.forEach(callback -> callback.surfaceDestroyed(holder)); reader.close(); });
        }
        surfaces.put(activity, hides);
    }

    /** A stand-in for the real one that answers the named method with the value and passes every other call on. */
    private static <T> T answering(Class<T> type, T real, String name, Object value) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getName().equals(name) ? value : method.invoke(real, args)));
    }

    private static void hide(Activity activity) {
        List<Runnable> hides = surfaces.remove(activity);
        if (hides != null) hides.forEach(Runnable::run);
    }

    /**
     * A phone's AVC codecs and Android's window system for them. Robolectric's codec hands each
     * queued input to the type's one processor, decode or encode, which works for the codec that
     * queues it (working) with that codec's own jcodec coder: the decoder turns each access unit
     * (the format's csd-0 and csd-1 ahead of the first) into a planar 4:2:0 picture at the
     * configured size, and the encoder such a picture into Annex-B H.264, parameter sets ahead of
     * key frames. getImage hands out those pictures as a phone's codec does, with the plane
     * description it gives the platform's MediaImage; in asynchronous mode all input buffers are
     * offered at the start. An output buffer released with render true is shown on the codec's
     * surface and reported to its frame-rendered listener with the buffer's presentation time,
     * through the codec's own event as a phone's media server posts it.
     */
    @Implements(MediaCodec.class)
    public static class ShownFrames extends ShadowMediaCodec {
        static final String DECODER = "c2.start.avc.decoder";
        private static final ThreadLocal<ShownFrames> working = new ThreadLocal<>();
        @RealObject private MediaCodec codec;
        private final Map<Integer, Long> times = new ConcurrentHashMap<>();
        private H264Decoder decoder;
        private H264Encoder encoder;
        private byte[][] decoded;
        private Picture source;

        static void decode(ByteBuffer in, ByteBuffer out) {
            ShownFrames codec = working.get();
            if (!in.hasRemaining()) return;
            int width = codec.size(MediaFormat.KEY_WIDTH), height = codec.size(MediaFormat.KEY_HEIGHT);
            ByteBuffer unit = in;
            if (codec.decoder == null) {
                MediaFormat format = codec.getInputFormat();
                ByteBuffer sps = format.getByteBuffer("csd-0").duplicate(), pps = format.getByteBuffer("csd-1").duplicate();
                unit = ByteBuffer.allocate(sps.remaining() + pps.remaining() + in.remaining()).put(sps).put(pps).put(in).flip();
                codec.decoder = new H264Decoder();
                codec.decoded = new byte[3][(width + 15 & ~15) * (height + 15 & ~15)];
            }
            Picture frame = codec.decoder.decodeFrame(unit, codec.decoded);
            if (frame == null) return;
            // jcodec keeps each sample less 128, in planes as wide as the macroblocks.
            for (int p = 0; p < 3; p++) {
                byte[] plane = frame.getPlaneData(p);
                int stride = frame.getPlaneWidth(p), w = p == 0 ? width : width / 2, h = p == 0 ? height : height / 2;
                for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) out.put((byte) (plane[y * stride + x] + 128));
            }
        }

        static void encode(ByteBuffer in, ByteBuffer out) {
            ShownFrames codec = working.get();
            if (!in.hasRemaining()) return;
            if (codec.encoder == null) {
                MediaFormat format = codec.getInputFormat();
                codec.encoder = H264Encoder.createH264Encoder();
                codec.encoder.setKeyInterval(Math.max(1, format.getInteger(MediaFormat.KEY_FRAME_RATE, 30)
                        * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)));
                codec.source = Picture.create(codec.size(MediaFormat.KEY_WIDTH), codec.size(MediaFormat.KEY_HEIGHT), ColorSpace.YUV420J);
            }
            for (byte[] plane : codec.source.getData()) {
                in.get(plane);
                for (int i = 0; i < plane.length; i++) plane[i] -= 128;
            }
            out.put(codec.encoder.encodeFrame(codec.source, ByteBuffer.allocate(out.remaining())).getData());
        }

        private int size(String key) { return getInputFormat().getInteger(key); }

        @Override @Implementation
        protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
            working.set(this);
            try {
                super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
            } finally {
                working.remove();
            }
        }

        /** A planar 4:2:0 picture at the configured size over the buffer, as MediaCodec's native getImage gives it. */
        @Implementation
        protected Image getImage(boolean input, int index) {
            ByteBuffer buffer = getBuffer(input, index);
            if (buffer == null) return null;
            int width = size(MediaFormat.KEY_WIDTH), height = size(MediaFormat.KEY_HEIGHT);
            // type YUV, 3 planes, width, height, 8 bits in 8; then per plane its offset, column and
            // row increments and horizontal and vertical subsampling; room for a fourth plane.
            ByteBuffer info = ByteBuffer.allocate(104).order(ByteOrder.nativeOrder());
            info.putInt(1).putInt(3).putInt(width).putInt(height).putInt(8).putInt(8);
            int[] offsets = {0, width * height, width * height + width / 2 * (height / 2)};
            for (int p = 0; p < 3; p++) {
                int sub = p == 0 ? 1 : 2;
                info.putInt(offsets[p]).putInt(1).putInt(width / sub).putInt(sub).putInt(sub);
            }
            Long time = times.get(index);
            return new MediaCodec.MediaImage(buffer.duplicate().clear(), info.clear(), !input,
                    input || time == null ? 0 : time * 1000, 0, 0, new Rect(0, 0, width, height));
        }

        /** A phone's codec offers all its input buffers once started in asynchronous mode. */
        @Override @Implementation
        protected void native_start() {
            super.native_start();
            if (!(boolean) ReflectionHelpers.getField(this, "isAsync")) return;
            BlockingQueue<Integer> free = ReflectionHelpers.getField(this, "inputBuffersPendingDequeue");
            for (Integer index; (index = free.poll()) != null; ) {
                ReflectionHelpers.callInstanceMethod(ShadowMediaCodec.class, this, "makeInputBufferAvailable",
                        ClassParameter.from(int.class, index));
            }
        }

        @Override @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            if (index >= 0) times.put(index, info.presentationTimeUs);
            return index;
        }

        @Override @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            Long time = times.remove(index);
            super.releaseOutputBuffer(index, render);
            if (!render || time == null) return;
            ReflectionHelpers.callInstanceMethod(codec, "postEventFromNative", ClassParameter.from(int.class, 3),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class,
                            Map.of("0-media-time-us", time, "0-system-nano", System.nanoTime())));
        }
    }

    /**
     * A phone's JPEG encoder for YuvImage: the NV21 picture (full-range YCbCr, as JPEG keeps it)
     * turned into colours and compressed as a Bitmap at the asked quality.
     */
    @Implements(YuvImage.class)
    public static class JpegEncoder {
        @Implementation
        protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
                int[] strides, int quality, OutputStream stream, byte[] storage) {
            int[] colors = new int[width * height];
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                int chroma = offsets[1] + y / 2 * strides[1] + (x & ~1);
                int luma = yuv[offsets[0] + y * strides[0] + x] & 0xff, v = (yuv[chroma] & 0xff) - 128, u = (yuv[chroma + 1] & 0xff) - 128;
                colors[y * width + x] = Color.rgb(clamp(luma + 1.402 * v), clamp(luma - 0.344136 * u - 0.714136 * v), clamp(luma + 1.772 * u));
            }
            return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int clamp(double value) { return (int) Math.max(0, Math.min(255, Math.round(value))); }
    }

    /** Does one action and lets the posted work run; returns what it has to say. */
    static String act(Activity activity, String line) throws Exception {
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        ProbeApplication app = (ProbeApplication) RuntimeEnvironment.getApplication();
        if (activity == null && !List.of("open", "screen", "wait", "notify", "install", "pair").contains(words[0])) return "应用未打开";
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
                if (asking != null) text.append("权限请求：").append(String.join(" ", names(asking))).append('\n');
                for (Notification shown : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                    text.append("通知：").append(shown.extras.getCharSequence(Notification.EXTRA_TITLE)).append("：")
                            .append(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
                    if (shown.actions != null) for (Notification.Action action : shown.actions) {
                        text.append(" [").append(action.title).append(']');
                    }
                    text.append('\n');
                }
                handOffs.forEach(handOff -> text.append(handOff).append('\n'));
                handOffs.clear();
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
            case "touch" -> {
                // One press and release at those fractions of the shown video picture, through the views;
                // with a second point a second finger goes down and lifts there in between.
                List<View> views = new ArrayList<>();
                collect(roots.get(0), views);
                View picture = views.stream().filter(view -> view instanceof SurfaceView).findFirst().orElse(null);
                if (picture == null) return "找不到画面";
                String[] at = rest.split(" ");
                int[] origin = new int[2];
                picture.getLocationInWindow(origin);
                float x = origin[0] + Float.parseFloat(at[0]) * picture.getWidth();
                float y = origin[1] + Float.parseFloat(at[1]) * picture.getHeight();
                long now = SystemClock.uptimeMillis();
                MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
                boolean taken = activity.dispatchTouchEvent(down);
                if (at.length == 4) {
                    // Both fingers in each event: the first keeps its DOWN's id 0 at index 0, the second is id 1 at
                    // index 1. The views split a gesture's pointers by id, so a first finger under another id
                    // would reach VideoPane as a new gesture of the second finger alone.
                    MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
                    MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[2];
                    for (int i = 0; i < 2; i++) {
                        fingers[i] = new MotionEvent.PointerProperties();
                        fingers[i].id = i;
                        fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                        points[i] = new MotionEvent.PointerCoords();
                        points[i].x = i == 0 ? x : origin[0] + Float.parseFloat(at[2]) * picture.getWidth();
                        points[i].y = i == 0 ? y : origin[1] + Float.parseFloat(at[3]) * picture.getHeight();
                        points[i].pressure = points[i].size = 1;
                    }
                    for (int action : new int[]{MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP}) {
                        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                                2, fingers, points, 0, 0, 1, 1, 0, 0, down.getSource(), 0));
                    }
                }
                activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
                if (!taken) return "画面未接受触控";
            }
            case "allow", "deny" -> {
                // As Android's dialog: grants or not, then returns the answer to the screen.
                if (asking == null) return "没有权限请求";
                String[] names = names(asking);
                int[] results = new int[names.length];
                if (words[0].equals("allow")) shadowOf(app).grantPermissions(names);
                else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                shadowOf(activity).receiveResult(asking, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                asking = null;
            }
            case "notify" -> {
                // Sends the notification's or its action's PendingIntent, as Android does on a tap.
                PendingIntent tapped = null;
                for (Notification shown : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                    if (rest.equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)))) tapped = shown.contentIntent;
                    if (shown.actions != null) for (Notification.Action action : shown.actions) {
                        if (rest.contentEquals(action.title)) tapped = action.actionIntent;
                    }
                }
                if (tapped == null) return "找不到通知：" + rest;
                tapped.send();
            }
            case "install" -> {
                // The phone has that app (and that enabled, exported activity of it) installed.
                String[] parts = rest.split(" "), names = parts[0].split("/", 2);
                PackageInfo info = new PackageInfo();
                info.packageName = names[0];
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = names[0];
                info.setLongVersionCode(Long.parseLong(parts[1]));
                if (names.length > 1) {
                    ActivityInfo entry = new ActivityInfo();
                    entry.packageName = names[0];
                    entry.name = names[1];
                    entry.exported = true;
                    entry.applicationInfo = info.applicationInfo;
                    info.activities = new ActivityInfo[]{entry};
                }
                shadowOf(app.getPackageManager()).installPackage(info);
            }
            case "pair" -> {
                // The phone's Bluetooth is on and has that device bonded, as if paired in the system settings.
                String[] parts = rest.split(" ", 2);
                BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
                shadowOf(adapter).setEnabled(true);
                BluetoothDevice device = adapter.getRemoteDevice(parts[0]);
                shadowOf(device).setName(parts.length > 1 ? parts[1] : null);
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
                paired.add(device);
                shadowOf(adapter).setBondedDevices(paired);
            }
            case "open" -> {
                // From the launcher after 退出: a new MainActivity, the Application kept.
                if (activity != null) return "应用已打开";
                screens.add(open());
            }
            default -> { return "未知操作：" + line; }
        }
        run(0);
        return "好";
    }

    private static String[] names(Intent request) { return request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES); }

    /**
     * Lets the main looper and the clock run for ms milliseconds of real time, in 5 ms steps that
     * keep the clock to real time, so timed work such as the player's runs at its own pace.
     */
    static void run(long ms) throws InterruptedException {
        long start = System.nanoTime(), shown = 0;
        for (long passed = 0; passed < ms; passed = (System.nanoTime() - start) / 1_000_000) {
            Thread.sleep(5);
            long now = Math.min(ms, (System.nanoTime() - start) / 1_000_000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - shown));
            shown = now;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's window first, then every dialog that is showing, topmost last. */
    static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        if (activity != null) roots.add(activity.getWindow().getDecorView());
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
