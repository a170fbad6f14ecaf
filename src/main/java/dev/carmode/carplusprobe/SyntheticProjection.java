/*
 * The browser projection's 720p test picture (ProjectionActivity "播放测试画面"). start()
 * configures the platform AVC encoder for 1280x720 at 30 fps and starts one thread that draws a
 * dark frame with a light crosshair at the controller's testX/testY (moved by browser touches),
 * encodes it and passes the output through AvcStream, whose access units with their SPS/PPS go to
 * ProjectionController.frame under this object's identity. close() ends the thread, which
 * releases the encoder. The drawing and draining follow DecoderSelfTest's encoder loop.
 */
package dev.carmode.carplusprobe;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/** Synthetic 1280x720 H.264 source with a touch-driven crosshair. */
public final class SyntheticProjection {
    private static final int WIDTH = 1280, HEIGHT = 720;

    private final ProjectionController controller;
    private volatile boolean running;
    private Thread thread;

    public SyntheticProjection(ProjectionController controller) { this.controller = controller; }

    public synchronized void start() throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 2_000_000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (RuntimeException failed) {
            encoder.release();
            throw failed;
        }
        running = true;
        thread = new Thread(() -> run(encoder), "synthetic-projection");
        thread.start();
    }

    public synchronized void close() {
        running = false;
        if (thread != null) thread.interrupt();
        thread = null;
    }

    private void run(MediaCodec encoder) {
        AvcStream stream = new AvcStream((au, sps, pps, w, h, key) ->
                controller.frame(this, au, sps, pps, w, h, key));
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            for (long frame = 0; running; frame++) {
                int input = encoder.dequeueInputBuffer(100_000);
                if (input >= 0) {
                    Image image = encoder.getInputImage(input);
                    if (image != null) {
                        draw(image.getPlanes());
                        image.close();
                    }
                    encoder.queueInputBuffer(input, 0, WIDTH * HEIGHT * 3 / 2, frame * 33_333L, 0);
                }
                drain(encoder, info, stream);
                Thread.sleep(33);
            }
        } catch (InterruptedException stopped) {
            // close() interrupts the pacing sleep.
        } catch (Exception error) {
            controller.error("测试画面编码失败：" + error.getClass().getSimpleName() + ": " + error.getMessage());
        } finally {
            try { encoder.stop(); } catch (RuntimeException ignored) { }
            encoder.release();
        }
    }

    /** Luma 16 with a 4-pixel luma-235 cross at testX/testY; chroma neutral. */
    private void draw(Image.Plane[] planes) {
        int cx = (int) Math.max(0, Math.min(WIDTH - 1, controller.testX * WIDTH));
        int cy = (int) Math.max(0, Math.min(HEIGHT - 1, controller.testY * HEIGHT));
        for (int p = 0; p < 3; p++) {
            int planeWidth = p == 0 ? WIDTH : WIDTH / 2, planeHeight = p == 0 ? HEIGHT : HEIGHT / 2;
            ByteBuffer buffer = planes[p].getBuffer();
            int base = buffer.position(), rowStride = planes[p].getRowStride();
            int pixelStride = planes[p].getPixelStride();
            for (int y = 0; y < planeHeight; y++) for (int x = 0; x < planeWidth; x++) {
                boolean cross = p == 0 && (Math.abs(x - cx) < 2 || Math.abs(y - cy) < 2);
                buffer.put(base + y * rowStride + x * pixelStride, (byte) (p > 0 ? 128 : cross ? 235 : 16));
            }
        }
    }

    private static void drain(MediaCodec encoder, MediaCodec.BufferInfo info, AvcStream stream) throws Exception {
        for (int index; (index = encoder.dequeueOutputBuffer(info, 1_000)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
            if (index < 0) continue;
            ByteBuffer buffer = encoder.getOutputBuffer(index);
            if (buffer != null && info.size > 0) {
                byte[] sample = new byte[info.size];
                buffer.position(info.offset);
                buffer.get(sample);
                stream.offer(sample);
            }
            encoder.releaseOutputBuffer(index, false);
        }
    }
}
