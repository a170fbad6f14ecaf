/*
 * Moves touch packets off the session monitor: offer() appends to a FIFO without blocking and
 * one writer thread hands each packet to the Sink, at least minGapMs apart. The writer keeps the
 * gesture state its written packets leave open (TouchPacket.remaining), so finish() can stop
 * intake, let the queue drain and release that gesture before the thread ends. A write that
 * throws reports failed() once and refuses every later offer.
 */
package dev.carmode.carplusprobe;

import java.io.IOException;
import java.util.ArrayDeque;

/** Single-writer, order-preserving touch queue for the TOUCH socket. */
public final class TouchSender {
    public interface Sink {
        void write(int eventType, int x, int y, String reason) throws IOException;
        void write(TouchPacket packet) throws IOException;
        void failed(String reason);
    }

    /** Packets queued beyond this are refused, which the session treats as a failure. */
    private static final int CAPACITY = 256;

    private final Sink sink;
    private final long gapNanos;
    private final ArrayDeque<TouchPacket> queue = new ArrayDeque<>();
    /** Started by the first accepted offer, so a session that never touches has no thread. */
    private Thread writer;
    private boolean finished, failed;
    private String releaseReason;

    public TouchSender(Sink sink, int minGapMs) {
        this.sink = sink;
        gapNanos = minGapMs * 1_000_000L;
    }

    /** False once finished or failed, or when the queue is full. */
    public synchronized boolean offer(TouchPacket packet) {
        if (finished || failed || queue.size() >= CAPACITY) return false;
        queue.add(packet);
        if (writer == null) {
            writer = new Thread(this::run, "touch-sender");
            writer.setDaemon(true);
            writer.start();
        }
        notifyAll();
        return true;
    }

    /** Stops intake, drains and releases an open gesture; false if that took over timeoutMs. */
    public boolean finish(String reason, long timeoutMs) {
        Thread writer;
        synchronized (this) {
            if (!finished) releaseReason = reason;
            finished = true;
            notifyAll();
            writer = this.writer;
        }
        if (writer == null) return true;
        try {
            writer.join(Math.max(1, timeoutMs));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        return !writer.isAlive();
    }

    private void run() {
        TouchPacket open = null;
        long last = System.nanoTime() - gapNanos;
        try {
            while (true) {
                TouchPacket next;
                String release;
                synchronized (this) {
                    while (queue.isEmpty() && !finished) wait();
                    next = queue.poll();
                    release = releaseReason;
                }
                if (next == null && open == null) return;
                long wait = last + gapNanos - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                last = System.nanoTime();
                if (next == null) {
                    // Finished and drained: release what the written packets left open.
                    if (open.id != TouchPacket.MULTI) sink.write(SingleTouch.UP, open.x0, open.y0, release);
                    else sink.write(open.cancel(release));
                    return;
                }
                sink.write(next);
                open = next.remaining();
            }
        } catch (IOException error) {
            synchronized (this) { failed = true; queue.clear(); }
            sink.failed(String.valueOf(error.getMessage()));
        } catch (InterruptedException ignored) {
            // Only an interrupt from outside ends the writer early.
        }
    }
}
