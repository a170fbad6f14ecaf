/*
 * Checks the video decode path with no car connected. On a background thread, the platform AVC
 * encoder encodes 90 synthetic frames of moving luma. The encoded output goes through AvcStream
 * into a VideoDecoder that renders to the application's surface. The test passes when at least 30
 * frames were both output and rendered. The app's selfTestRunning flag gates every loop: clearing
 * it, including on a decode error, ends the run early. The finally block always releases the
 * encoder and decoder and resets the shared fields.
 */
package dev.carmode.carplusprobe;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class DecoderSelfTest {
    private DecoderSelfTest() {}

    public static void start(ProbeApplication app) {
        // Checking and setting the flag under the app's monitor keeps two callers from both
        // starting.
        synchronized (app) {
            if (app.session != null || app.selfTestRunning || app.selfDecoder != null || app.probing
                    || app.projection.testing()) {
                app.stage("BUSY", "stop other operation first");
                return;
            }
            app.selfTestRunning = true;
        }
        new Thread(() -> {
            VideoDecoder decoder = null;
            MediaCodec encoder = null;
            try {
                app.stage("SELF_TEST_STARTED", "source=SELF_TEST synthetic moving luma; this cannot validate Car+ connectivity");
                decoder = new VideoDecoder("SELF_TEST", new VideoDecoder.Events() {
                    @Override public void log(String category, String message) { app.logs.add(category, message); }
                    // Clearing the flag ends the frame and drain loops, so the run reports
                    // SELF_TEST_STOPPED.
                    @Override public void error(String message) { app.stage("SELF_TEST_DECODE_ERROR", message); app.selfTestRunning = false; }
                });
                // Publishing the decoder makes start refuse other runs while this one is active.
                app.selfDecoder = decoder;
                decoder.surface(app.surface);
                VideoDecoder activeDecoder = decoder;
                // Each parsed access unit arrives with its parameter sets, dimensions and key
                // flag. The dimensions are stored on the app before the unit is handed to the
                // decoder.
                AvcStream stream = new AvcStream((au, sps, pps, w, h, key) -> {
                    app.videoWidth = w;
                    app.videoHeight = h;
                    activeDecoder.offer(au, sps, pps, w, h, key);
                });
                int width = 320, height = 240;
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                // Flexible YUV lets getInputImage return planes with their own strides.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 300_000);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                MediaCodec.BufferInfo encodedInfo = new MediaCodec.BufferInfo();
                // 90 frames paced at 33 ms make about three seconds of video.
                for (int frame = 0; frame < 90 && app.selfTestRunning; frame++) {
                    int input = encoder.dequeueInputBuffer(100_000);
                    if (input < 0) throw new IllegalStateException("self-test encoder input timeout");
                    Image image = encoder.getInputImage(input);
                    if (image == null) throw new IllegalStateException("flexible YUV input image unavailable");
                    Image.Plane[] planes = image.getPlanes();
                    // Plane 0 is the full 320x240 luma plane; planes 1 and 2 are 160x120 chroma
                    // planes.
                    for (int p = 0; p < 3; p++) {
                        int planeWidth = p == 0 ? width : width / 2;
                        int planeHeight = p == 0 ? height : height / 2;
                        java.nio.ByteBuffer buffer = planes[p].getBuffer();
                        int base = buffer.position();
                        int rowStride = planes[p].getRowStride();
                        int pixelStride = planes[p].getPixelStride();
                        for (int y = 0; y < planeHeight; y++) for (int x = 0; x < planeWidth; x++) {
                            // Row and pixel strides make both planar and interleaved chroma
                            // layouts addressable. The absolute put does not move the buffer
                            // position.
                            int offset = base + y * rowStride + x * pixelStride;
                            // Luma runs from 32 to 221 and shifts 8 pixels per frame: frame 2, x
                            // 10 gives 32 + 26 = 58. Chroma stays at the neutral value 128.
                            int value = p == 0 ? 32 + ((x + frame * 8) % 190) : 128;
                            buffer.put(offset, (byte) value);
                        }
                    }
                    image.close();
                    // The size is 320 * 240 * 3 / 2 = 115200 bytes, and timestamps advance 33333
                    // microseconds per frame for about 30 fps.
                    encoder.queueInputBuffer(input, 0, width * height * 3 / 2, frame * 33_333L, 0);
                    // Draining after every input frees output buffers so the encoder does not
                    // stall on input.
                    drain(encoder, encodedInfo, stream);
                    Thread.sleep(33);
                }
                int end = encoder.dequeueInputBuffer(100_000);
                // If no input buffer frees up within 100 ms, end-of-stream is skipped, but the
                // drain loop below still runs.
                if (end >= 0) encoder.queueInputBuffer(end, 0, 0, 90 * 33_333L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                for (int i = 0; i < 30 && app.selfTestRunning; i++) {
                    drain(encoder, encodedInfo, stream);
                    Thread.sleep(20);
                }
                stream.finish();
                // The wait lets the decoder output and render the remaining frames before its
                // counters are read.
                Thread.sleep(800);
                long output = decoder.output.get();
                long rendered = decoder.rendered.get();
                // A stopped run is reported even when the counts would pass.
                app.stage(!app.selfTestRunning ? "SELF_TEST_STOPPED"
                        : output >= 30 && rendered >= 30 ? "SELF_TEST_PASS" : "SELF_TEST_INCOMPLETE",
                        "source=SELF_TEST output=" + output + " rendered=" + rendered +
                                "; not a Car+ milestone result");
            } catch (Exception error) {
                // Timeouts thrown above and codec errors all end here with the exception's class
                // and message.
                app.stage("SELF_TEST_FAILED", error.getClass().getSimpleName() + ": " + error.getMessage());
            } finally {
                if (encoder != null) {
                    try { encoder.stop(); } catch (Exception ignored) {}
                    try { encoder.release(); } catch (Exception ignored) {}
                }
                if (decoder != null) decoder.close();
                app.selfDecoder = null;
                app.selfTestRunning = false;
            }
        }, "mvp-decoder-self-test").start();
    }

    /**
     * Makes up to 20 dequeue attempts of 1 ms each and returns on the first negative index other
     * than a format change.
     */
    private static void drain(MediaCodec encoder, MediaCodec.BufferInfo info, AvcStream stream) throws Exception {
        for (int attempt = 0; attempt < 20; attempt++) {
            int index = encoder.dequeueOutputBuffer(info, 1_000);
            if (index >= 0) {
                java.nio.ByteBuffer buffer = encoder.getOutputBuffer(index);
                if (buffer != null && info.size > 0) {
                    ((Buffer) buffer).position(info.offset);
                    ((Buffer) buffer).limit(info.offset + info.size);
                    byte[] sample = new byte[info.size];
                    buffer.get(sample);
                    stream.offer(sample);
                }
                // Encoder output is a byte buffer, so it is released without rendering.
                encoder.releaseOutputBuffer(index, false);
            } else if (index != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) return;
        }
    }
}
