/*
 * Runs one capture session per instance. request() starts a single worker thread, which opens and
 * starts the Input, reads up to 1 KiB at a time and passes copies to the Sink. The session ends
 * when stop() is called, a read fails, or a shared daemon timer calls stop("TIMEOUT") after
 * limitMs (30 s by default). stopped is checked after open, after each read and before delivery,
 * so a stop takes effect at the next check. The worker calls ended() once, with the first recorded
 * reason.
 */
package dev.carmode.carplusprobe;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Reads PCM from an input on a worker thread and forwards it to a sink until stopped or timed out. */
public final class MicrophoneStream {
    public interface Sink {
        void prepared() throws IOException;
        void pcm(byte[] data) throws IOException;
        /** Only this microphone's worker calls this. */
        void ended(MicrophoneStream stream, String reason, long frames, long bytes);
    }
    public interface Input extends AutoCloseable { void start() throws Exception; int read(byte[] data) throws Exception; @Override void close(); }
    public interface Factory { Input open() throws Exception; }

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "microphone-deadline"); t.setDaemon(true); return t;
    });
    private final Factory factory; private final Sink sink; private final long limitMs;
    private boolean started, prepare, acknowledged; private volatile boolean stopped; private Thread worker;
    private volatile String reason = "ENDED";

    MicrophoneStream(Factory factory, Sink sink, long limitMs) { this.factory = factory; this.sink = sink; this.limitMs = limitMs; }
    public MicrophoneStream(Factory factory, Sink sink) { this(factory, sink, 30_000); }

    /**
     * Can be called repeatedly, and a later call can still enable the prepared event before audio
     * first arrives. Only the first call starts the worker, and all calls are ignored after stop.
     */
    public synchronized void request(boolean includePreparedEvent) {
        if (stopped) return; prepare |= includePreparedEvent; if (started) return;
        started = true; worker = new Thread(this::run, "microphone-capture"); worker.start();
    }
    /**
     * The first reason wins; later stops are ignored.
     */
    public synchronized void stop(String why) { if (stopped) return; reason = why; stopped = true; }
    /**
     * Returns true at most once, and only if a prepared event was requested, so prepared()
     * precedes that session's next pcm() delivery.
     */
    private synchronized boolean takeAcknowledgement() {
        if (stopped || !prepare || acknowledged) return false;
        return acknowledged = true;
    }

    private void run() {
        ScheduledFuture<?> deadline = null; Input input = null;
        long frames = 0, bytes = 0; byte[] buffer = new byte[1_024];
        try {
            deadline = TIMER.schedule(() -> stop("TIMEOUT"), limitMs, TimeUnit.MILLISECONDS);
            boolean open; synchronized (this) { open = !stopped; }
            if (open) { input = factory.open(); boolean stillOpen; synchronized (this) { stillOpen = !stopped; } if (stillOpen) input.start(); }
            while (!stopped) {
                int count = input.read(buffer); if (stopped) break;
                // A valid read is non-negative, fits the buffer and has an even byte count.
                // Anything else ends the session as a failure.
                if (count < 0 || count > buffer.length || (count & 1) != 0)
                    throw new IOException("invalid microphone read result: " + count);
                // An empty read polls again after 8 ms instead of spinning.
                if (count == 0) { Thread.sleep(8); continue; }
                if (takeAcknowledgement()) sink.prepared();
                if (stopped) break; sink.pcm(Arrays.copyOf(buffer, count));
                frames++; bytes += count;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // A failure only records its reason if nothing has stopped the session yet, so TIMEOUT
            // or a caller's reason is kept.
            synchronized (this) { if (!stopped) { reason = "FAILED_" + e.getClass().getSimpleName() + ": " + e.getMessage(); stopped = true; } }
        } finally {
            // Cancels the deadline, zeroes the reused buffer and closes the input, ignoring
            // runtime exceptions from close(). ended() is reported after all of this.
            if (deadline != null) deadline.cancel(false); Arrays.fill(buffer, (byte) 0);
            if (input != null) try { input.close(); } catch (RuntimeException ignored) { }
            synchronized (this) { stopped = true; } sink.ended(this, reason, frames, bytes);
        }
    }
}
