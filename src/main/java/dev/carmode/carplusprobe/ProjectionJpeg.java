/*
 * Decodes a stream of H.264 access units on its own worker thread and keeps the most recent frame
 * as a JPEG whose longer side is at most the clamped edge. Producers call offer, which fills a
 * bounded queue; when the queue fills, everything is dropped and input waits for the next
 * keyframe. The worker polls units and rebuilds the MediaCodec from a unit's SPS/PPS whenever that
 * unit is flagged reset. It then copies each decoded YUV_420_888 image into an NV21 buffer with
 * nearest-neighbour scaling and compresses it, publishing at a throttled rate. Readers see the
 * JPEG through recentFrame only while it is under two seconds old; the first decoder failure
 * switches to a software-only decoder, and a second one sets error and stops the worker.
 */
package dev.carmode.carplusprobe;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class ProjectionJpeg implements AutoCloseable {
    /**
     * Callers may pass this as the long edge; the constructor clamps any value to 960–1600 anyway.
     */
    static final int DEFAULT_EDGE = 1440;
    private static final String AVC = "video/avc";
    private static final int JPEG_QUALITY = 84;
    /**
     * Target spacing between published JPEGs, about 12 per second; the minimum spacing below lets
     * a late frame catch up without bunching.
     */
    private static final long FRAME_INTERVAL_NS = 83_000_000L;
    private static final long FRAME_MIN_SPACING_NS = 45_000_000L;

    private final int maxEdge;
    /**
     * Capacity 36; offer clears the whole queue instead of blocking when it is full.
     */
    private final ArrayBlockingQueue<Unit> units = new ArrayBlockingQueue<>(36);
    private final Consumer<String> diagnostic;
    private final Thread worker;
    private volatile byte[] latest;
    private volatile long publishedAt;
    private volatile boolean closed;
    volatile String error = "";
    /**
     * Only read or written inside synchronized offer and resetInput, so the producer and the
     * worker's failure path agree on it.
     */
    private boolean needKey = true;

    ProjectionJpeg(int longEdge, Consumer<String> diagnostic) {
        // Clamps the requested edge, e.g. 2000 becomes 1600 and 720 becomes 960.
        maxEdge = Math.max(960, Math.min(1600, longEdge));
        this.diagnostic = diagnostic;
        worker = new Thread(this::decode, "projection-jpeg");
        worker.start();
    }

    synchronized void offer(
            byte[] encoded,
            byte[] sps,
            byte[] pps,
            int width,
            int height,
            boolean keyframe) {
        if (closed) return;
        // A full queue is dropped; decoding restarts at the next keyframe.
        if (units.remainingCapacity() == 0) resetInput();
        // Once input is reset, delta frames are useless until a keyframe arrives; that keyframe is
        // queued with reset=true so the worker rebuilds the codec from its parameter sets.
        if (needKey && !keyframe) return;
        units.add(new Unit(encoded, sps, pps, width, height, needKey));
        needKey = false;
    }

    private synchronized void resetInput() {
        units.clear();
        needKey = true;
    }

    byte[] recentFrame() {
        // Returns null when the last publish is over two seconds old; latest itself may also be
        // null after close or a decoder failure cleared it.
        return System.nanoTime() - publishedAt < 2_000_000_000L ? latest : null;
    }

    private void decode() {
        var jpeg = new ByteArrayOutputStream(64 * 1024);
        var info = new MediaCodec.BufferInfo();
        MediaCodec codec = null;
        Unit pending = null;
        boolean fallbackDecoder = false;
        long inputTimeUs = 0;
        long nextFrameAt = 0;
        byte[] yuv = null;
        int yuvWidth = 0;
        int yuvHeight = 0;
        try {
            while (!closed) {
                try {
                    if (pending == null) {
                        // The short timeout keeps the loop rechecking closed and draining decoder
                        // output even when no new input arrives.
                        pending = units.poll(8, TimeUnit.MILLISECONDS);
                        if (pending != null && pending.reset) {
                            // A reset unit may carry new dimensions or parameter sets, so the old
                            // codec is discarded and a new one is configured below from this unit.
                            release(codec);
                            codec = null;
                        }
                    }
                    if (pending != null) {
                        if (codec == null) {
                            codec = fallbackDecoder
                                    ? softwareDecoder()
                                    : MediaCodec.createDecoderByType(AVC);
                            var format = MediaFormat.createVideoFormat(
                                    AVC, pending.width, pending.height);
                            // Both parameter sets are given as codec-specific data, each prefixed
                            // with a start code by csd.
                            format.setByteBuffer("csd-0", csd(pending.sps));
                            format.setByteBuffer("csd-1", csd(pending.pps));
                            format.setInteger(
                                    MediaFormat.KEY_COLOR_FORMAT,
                                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                            codec.configure(format, null, null, 0);
                            codec.start();
                        }
                        // If no input buffer frees up within 10 ms, pending is kept and retried on
                        // the next pass, and no new unit is polled meanwhile.
                        int inputIndex = codec.dequeueInputBuffer(10_000);
                        if (inputIndex >= 0) {
                            var input = codec.getInputBuffer(inputIndex);
                            // An oversized unit is treated like a decoder error and goes through
                            // the retry-or-fail path below.
                            if (input == null || input.capacity() < pending.data.length) {
                                throw new IOException("H.264 input unavailable");
                            }
                            ((Buffer) input).clear();
                            input.put(pending.data);
                            // Timestamps must strictly increase: two units queued in the same
                            // microsecond t get t and t+1.
                            inputTimeUs = Math.max(
                                    inputTimeUs + 1, System.nanoTime() / 1_000);
                            codec.queueInputBuffer(inputIndex, 0, pending.data.length, inputTimeUs, 0);
                            pending = null;
                        }
                    }

                    if (codec == null) continue;
                    // Drains at most 8 outputs per pass without blocking, so input keeps being
                    // fed; a format change still counts toward the 8.
                    for (int n = 0; n < 8; n++) {
                        int out = codec.dequeueOutputBuffer(info, 0);
                        if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue;
                        if (out < 0) break;
                        try {
                            long now = System.nanoTime();
                            // Empty or throttled frames skip the JPEG work, but the finally below
                            // still releases their buffer.
                            if (info.size <= 0 || now < nextFrameAt) continue;
                            Image image = codec.getOutputImage(out);
                            if (image == null) {
                                throw new IOException("flexible YUV output unavailable");
                            }
                            try {
                                if (image.getFormat() != ImageFormat.YUV_420_888) {
                                    throw new IOException("flexible YUV output unavailable");
                                }
                                var crop = image.getCropRect();
                                // The divisor is the larger of maxEdge and the crop's long side,
                                // so frames are only ever shrunk: a 1920x1080 crop with maxEdge
                                // 1440 gives 1440x810, and both sides are rounded down to even for
                                // NV21's 2x2 chroma.
                                int scaleDivisor = Math.max(maxEdge, Math.max(crop.width(), crop.height()));
                                int width = Math.max(2, crop.width() * maxEdge / scaleDivisor & ~1);
                                int height = Math.max(2, crop.height() * maxEdge / scaleDivisor & ~1);
                                int nv21Length = width * height * 3 / 2;
                                // The NV21 buffer is reused and only reallocated, and the size
                                // logged, when the output size changes.
                                if (yuv == null || yuvWidth != width || yuvHeight != height) {
                                    yuv = new byte[nv21Length];
                                    yuvWidth = width;
                                    yuvHeight = height;
                                    diagnostic.accept("JPEG source="
                                            + crop.width() + "x" + crop.height()
                                            + " output=" + width + "x" + height
                                            + " quality=" + JPEG_QUALITY);
                                }
                                copyImage(image, crop, yuv, width, height);
                                jpeg.reset();
                                if (!new YuvImage(
                                        yuv,
                                        ImageFormat.NV21,
                                        width,
                                        height,
                                        null).compressToJpeg(
                                                new Rect(0, 0, width, height),
                                                JPEG_QUALITY,
                                                jpeg)) {
                                    throw new IOException("JPEG encode failed");
                                }
                                // Skips publishing if close already ran, so a late frame cannot
                                // reappear after latest was cleared.
                                if (!closed) {
                                    latest = jpeg.toByteArray();
                                    publishedAt = System.nanoTime();
                                }
                                // Advances the schedule by one interval but never sooner than 45
                                // ms from now; starting from 0 with now at 1 s, the next frame is
                                // allowed at 1.045 s.
                                nextFrameAt = Math.max(now + FRAME_MIN_SPACING_NS,
                                        nextFrameAt + FRAME_INTERVAL_NS);
                            } finally {
                                image.close();
                            }
                        } finally {
                            codec.releaseOutputBuffer(out, false);
                        }
                    }
                } catch (InterruptedException e) {
                    // close interrupts the worker; the flag is restored and the loop ends.
                    Thread.currentThread().interrupt();
                    break;
                } catch (RuntimeException | IOException e) {
                    // Any failure drops the codec, the current frame and all queued input, so
                    // decoding restarts from a fresh keyframe with a new codec.
                    release(codec);
                    codec = null;
                    latest = null;
                    resetInput();
                    if (!closed) {
                        // The first failure retries once with a software-only decoder.
                        if (!fallbackDecoder) {
                            fallbackDecoder = true;
                            // The unit being fed is discarded; a failure while already on the
                            // software decoder, including none being found, takes the else branch.
                            pending = null;
                            diagnostic.accept(
                                    "decoder_retry_software "
                                            + e.getClass().getSimpleName());
                        } else {
                            // Sets the user-facing message that callers read from error, then
                            // stops the worker.
                            error = "手机暂时无法生成兼容画面，请重新接入或使用标准模式。";
                            diagnostic.accept(
                                    "decoder_failed " + e.getClass().getSimpleName());
                            break;
                        }
                    }
                }
            }
        } finally {
            // Runs on every exit, including the failure break, so offer stops accepting units once
            // the worker is gone.
            release(codec);
            close();
        }
    }

    /**
     * Builds NV21 layout: the full Y plane, then V and U interleaved at half resolution, V from
     * plane 2 written first and U from plane 1 one byte after it.
     */
    private static void copyImage(
            Image image, Rect crop, byte[] output, int width, int height) {
        var planes = image.getPlanes();
        copyPlane(planes[0], crop.left, crop.top, crop.width(),
                crop.height(), output, 0, 1, width, height);
        int uvOffset = width * height;
        copyPlane(planes[2], crop.left / 2, crop.top / 2,
                crop.width() / 2, crop.height() / 2,
                output, uvOffset, 2, width / 2, height / 2);
        copyPlane(planes[1], crop.left / 2, crop.top / 2,
                crop.width() / 2, crop.height() / 2,
                output, uvOffset + 1, 2, width / 2, height / 2);
    }

    /**
     * Nearest-neighbour scales a crop of one plane into output, writing every outputStride-th
     * byte; e.g. sourceWidth 1920 to width 1440 maps x=3 to source column 4.
     */
    private static void copyPlane(
            Image.Plane plane,
            int cropLeft,
            int cropTop,
            int sourceWidth,
            int sourceHeight,
            byte[] output,
            int start,
            int outputStride,
            int width,
            int height) {
        var buffer = plane.getBuffer();
        // Row addresses are computed from the buffer's starting position, since the bulk-copy path
        // moves the position on each row.
        int base = buffer.position();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int index = start;
        // Bulk row copies are only possible when source pixels are contiguous, unscaled
        // horizontally and written contiguously; otherwise per-column byte offsets are precomputed
        // once.
        int[] offsets = outputStride == 1 && pixelStride == 1 && width == sourceWidth
                ? null
                : new int[width];
        if (offsets != null) {
            for (int x = 0; x < width; x++) {
                int sourceX = x * sourceWidth / width;
                offsets[x] = sourceX * pixelStride;
            }
        }
        for (int y = 0; y < height; y++) {
            int sourceY = y * sourceHeight / height;
            int row = base + (cropTop + sourceY) * rowStride
                    + cropLeft * pixelStride;
            if (offsets == null) {
                ((Buffer) buffer).position(row);
                buffer.get(output, index, width);
                index += width;
                continue;
            }
            for (int x = 0; x < width; x++) {
                output[index] = buffer.get(row + offsets[x]);
                index += outputStride;
            }
        }
    }

    /**
     * Picks the first listed non-alias, software-only decoder that declares H.264, matching the
     * type case-insensitively.
     */
    private static MediaCodec softwareDecoder() throws IOException {
        for (var info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() || !info.isSoftwareOnly() || info.isAlias()) continue;
            for (String type : info.getSupportedTypes()) {
                if (AVC.equalsIgnoreCase(type)) {
                    return MediaCodec.createByCodecName(info.getName());
                }
            }
        }
        throw new IOException("software H.264 decoder unavailable");
    }

    private static ByteBuffer csd(byte[] content) {
        // Prepends the four-byte Annex B start code 00 00 00 01 (big-endian int 1), then flips so
        // the buffer reads from 0 to the end of content.
        var buffer = ByteBuffer.allocate(content.length + 4);
        ((Buffer) buffer.putInt(1).put(content)).flip();
        return buffer;
    }

    /**
     * Each step swallows runtime errors separately, so a codec that fails to stop is still
     * released.
     */
    private static void release(MediaCodec codec) {
        if (codec == null) return;
        try {
            codec.stop();
        } catch (RuntimeException ignored) {
        }
        try {
            codec.release();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Idempotent and synchronized with offer, so no unit is queued after the clear; the worker's
     * own call from its finally block skips interrupting itself.
     */
    @Override
    public synchronized void close() {
        closed = true;
        units.clear();
        latest = null;
        if (Thread.currentThread() != worker) worker.interrupt();
    }

    /**
     * One access unit with the parameter sets and size needed to configure a codec; reset marks
     * the first keyframe after start or after input was dropped.
     */
    private static final class Unit {
        final byte[] data;
        final byte[] sps;
        final byte[] pps;
        final int width;
        final int height;
        final boolean reset;

        Unit(
                byte[] data,
                byte[] sps,
                byte[] pps,
                int width,
                int height,
                boolean reset) {
            this.data = data;
            this.sps = sps;
            this.pps = pps;
            this.width = width;
            this.height = height;
            this.reset = reset;
        }
    }
}
