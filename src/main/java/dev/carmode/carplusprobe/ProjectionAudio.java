/*
 * Runs a background thread that pulls PCM blocks from `pcm` on a 20 ms schedule and feeds them to
 * an Opus `MediaCodec` encoder (48 kHz, stereo, 96 kbit/s). Each encoded output is copied into a
 * `Packet` and appended to a bounded queue that callers drain with `poll`. `accept` forwards
 * incoming events to `pcm` only while the worker is running. A failure stores a message in
 * `error`, and the worker then stops. `close` stops and joins the worker, then empties the queue.
 */
package dev.carmode.carplusprobe;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/** Converts the projected media stream to Opus packets. */
public final class ProjectionAudio implements AutoCloseable {
    /**
     * One encoded Opus frame; `time` is the codec's presentation time in microseconds, taken from
     * the `System.nanoTime` clock.
     */
    public static final class Packet {
        final byte[] data; final long time;
        Packet(byte[] data, long time) { this.data = data; this.time = time; }
    }
    /**
     * Read again for every 20 ms block, so a change applies to the next block handed to the
     * encoder.
     */
    public volatile boolean muteTts;
    public volatile String error = "";
    /**
     * Incremented under the object lock in `encoded` each time a full queue evicts its oldest
     * packet.
     */
    public volatile long droppedPackets;

    final ProjectionPcm pcm = new ProjectionPcm();
    private final ArrayDeque<Packet> packets = new ArrayDeque<>();
    private final Thread worker;
    private volatile boolean running = true;

    public ProjectionAudio() {
        worker = new Thread(this::run, "projection-opus"); worker.start();
    }

    public void accept(boolean tts, AudioProtocol.Event event) { if (running) pcm.accept(tts, event); }

    /**
     * Returns null when no packet is waiting.
     */
    public synchronized Packet poll() { return packets.pollFirst(); }

    private synchronized void encoded(Packet packet) {
        if (!running) return;
        // Keeps at most 10 packets (about 200 ms at 20 ms each); a consumer that falls behind
        // loses the oldest audio, not the newest.
        while (packets.size() >= 10) { packets.removeFirst(); droppedPackets++; }
        packets.addLast(packet);
    }

    private void run() {
        MediaCodec encoder = null;
        try {
            MediaFormat f = MediaFormat.createAudioFormat("audio/opus", 48000, 2);
            f.setInteger(MediaFormat.KEY_BIT_RATE, 96_000);
            // 3840 bytes is 20 ms of 16-bit stereo at 48 kHz (960 frames × 2 channels × 2 bytes),
            // one block per input buffer.
            f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 3840);
            encoder = MediaCodec.createEncoderByType("audio/opus");
            encoder.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long ptsMicros = 0;
            long deadline = 0;
            while (running) {
                long now = System.nanoTime();
                // While no schedule is running and nothing is pending, the loop idles. Once a
                // deadline exists, a block is fed every 20 ms whether or not `pending()` is true.
                if (deadline == 0 && !pcm.pending()) { Thread.sleep(5); continue; }
                // The schedule restarts from now on the first block, or after falling more than
                // 100 ms behind. A 150 ms stall therefore resets the deadline instead of bursting
                // seven or more catch-up blocks; smaller lags are caught up one block per loop
                // pass.
                if (deadline == 0 || now - deadline > 100_000_000L) {
                    deadline = now; ptsMicros = now / 1000L;
                }
                if (now >= deadline) {
                    // Non-blocking; if no input buffer is free, the deadline is not advanced, so
                    // the same block slot is retried on the next pass.
                    int in = encoder.dequeueInputBuffer(0);
                    if (in >= 0) {
                        ByteBuffer ib = encoder.getInputBuffer(in);
                        byte[] block = pcm.block(muteTts);
                        ib.clear(); ib.put(block);
                        encoder.queueInputBuffer(in, 0, block.length, ptsMicros, 0);
                        deadline += 20_000_000L; ptsMicros += 20_000L;
                    }
                }
                // Drains up to 8 outputs per pass. Codec-config buffers are skipped, and a format
                // change keeps draining. Any other negative index (no output yet) ends the drain.
                for (int drained = 0; drained < 8; drained++) {
                    int out = encoder.dequeueOutputBuffer(info, 0);
                    if (out >= 0) {
                        try {
                            if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                ByteBuffer ob = encoder.getOutputBuffer(out);
                                ob.position(info.offset); ob.limit(info.offset + info.size);
                                byte[] copy = new byte[info.size]; ob.get(copy);
                                encoded(new Packet(copy, info.presentationTimeUs));
                            }
                        } finally { encoder.releaseOutputBuffer(out, false); }
                    } else if (out != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) break;
                }
                Thread.sleep(2);
            }
        } catch (InterruptedException expected) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            error = "浏览器音频编码失败：" + e.getClass().getSimpleName() + " " + e.getMessage();
        } finally {
            // Clearing `running` here also covers encoder failure, so `accept` and `encoded` stop
            // taking data after any exit.
            running = false;
            if (encoder != null) {
                try { encoder.stop(); } catch (Exception ignored) {}
                try { encoder.release(); } catch (Exception ignored) {}
            }
            pcm.clear();
        }
    }

    /**
     * Waits at most 1.2 s for the worker. The queue is cleared after that, and `encoded` refuses
     * packets once `running` is false.
     */
    @Override public void close() {
        running = false;
        worker.interrupt();
        try { worker.join(1200); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        synchronized (this) { packets.clear(); }
    }
}
