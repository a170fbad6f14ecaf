/*
 * Keeps the latest format and pause state for the media and TTS streams, traces media events, and
 * forwards every event to the mixer created by begin. Index 0 of formats and pauses is media and
 * index 1 is TTS. Each accepted PCM chunk bumps a sequence that awaitPcmAfter waits on. Callers
 * run begin, then sent once data goes out, then end with the same mixer; local output stays muted
 * from sent until end.
 */
package dev.carmode.carplusprobe;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Tracks CarPlay audio format and pause state and forwards events to the active mixer. */
public final class CarPlayAudioSource {
    private static final int MEDIA_PREFILL_MS = 80;

    private final Consumer<Boolean> muteLocal;
    private final BooleanSupplier muteTts;
    private final CarPlayMediaTrace mediaTrace = new CarPlayMediaTrace();

    private ProjectionPcm mixer;
    private long pcmSequence;
    private boolean sending;
    private final AudioProtocol.Event[] formats = new AudioProtocol.Event[2];
    private final AudioProtocol.Event[] pauses = new AudioProtocol.Event[2];

    CarPlayAudioSource(Consumer<Boolean> muteLocal, BooleanSupplier muteTts) {
        this.muteLocal = muteLocal;
        this.muteTts = muteTts;
    }

    public void accept(boolean tts, AudioProtocol.Event event) {
        accept(tts, event, -1, System.nanoTime() / 1_000_000);
    }

    synchronized boolean accept(boolean tts, AudioProtocol.Event event, int application,
            long nowMs) {
        // Two specific media application codes are diverted here; they never reach the mixer or
        // change stored state, and the false return reports that.
        if (advisoryMediaControl(tts, application)) {
            // Advisory media controls are only traced; transport state stays unchanged.
            mediaTrace.engineHint(nowMs, application);
            return false;
        }

        int local = tts ? 1 : 0;
        switch (event.kind) {
            case INIT -> {
                formats[local] = event;
                // A new format clears any earlier pause.
                pauses[local] = null;
            }
            case STOP, PAUSE -> pauses[local] = event;
            case RESUME -> pauses[local] = null;
            case PCM -> {
                AudioProtocol.Format format = formats[local] == null
                        ? null : formats[local].format;
                CarPlayMediaTrace.Gate gate = gate(format,
                        pauses[local], event.pcm.length);
                if (!tts) mediaTrace.data(nowMs, gate, format, event.pcm);
                // The gate decides only tracing and the sequence count; the PCM event is still
                // forwarded to the mixer below whatever the gate returns.
                if (gate == CarPlayMediaTrace.Gate.ACCEPT) {
                    pcmSequence++;
                    // Wakes threads blocked in awaitPcmAfter.
                    notifyAll();
                }
            }
        }
        if (!tts && event.kind != AudioProtocol.Kind.PCM) {
            mediaTrace.control(nowMs, application, event);
        }
        if (mixer != null) mixer.accept(tts, event);
        return true;
    }

    private static CarPlayMediaTrace.Gate gate(AudioProtocol.Format format,
            AudioProtocol.Event pause, int bytes) {
        if (format == null) return CarPlayMediaTrace.Gate.NO_INIT;
        if (pause != null) {
            return pause.kind == AudioProtocol.Kind.STOP
                    ? CarPlayMediaTrace.Gate.STOP : CarPlayMediaTrace.Gate.PAUSE;
        }
        if (bytes == 0) return CarPlayMediaTrace.Gate.EMPTY;
        // Reject commands longer than 600 ms of audio.
        if (bytes > format.bytesPerSecond() * 3 / 5) {
            return CarPlayMediaTrace.Gate.OVERSIZE;
        }
        return CarPlayMediaTrace.Gate.ACCEPT;
    }

    static boolean advisoryMediaControl(boolean tts, int application) {
        return !tts && (application == 0x30002 || application == 0x30003);
    }

    public synchronized String mediaSnapshot() {
        return mediaTrace.snapshot();
    }

    public synchronized long pcmSequence() {
        return pcmSequence;
    }

    public synchronized int mediaSampleRate() {
        // Returns 0 until the media stream has been initialised.
        return formats[0] == null ? 0 : formats[0].format.rate;
    }

    /**
     * Waits until a PCM chunk has been accepted after the sequence the caller read earlier, and
     * the loop rechecks after every wake-up.
     */
    public synchronized void awaitPcmAfter(long previousSequence) throws InterruptedException {
        while (pcmSequence <= previousSequence) wait();
    }

    public boolean muteTts() {
        return muteTts.getAsBoolean();
    }

    public synchronized ProjectionPcm begin(int outputRate) {
        // Only one mixer can exist at a time, so end must run before another begin.
        if (mixer != null) throw new IllegalStateException("CarPlay audio already active");
        mixer = new ProjectionPcm(outputRate, MEDIA_PREFILL_MS);
        // Replays the stored format and pause events so a mixer started mid-stream starts in the
        // current state.
        for (int local = 0; local < formats.length; local++) {
            if (formats[local] != null) mixer.accept(local == 1, formats[local]);
            if (pauses[local] != null) mixer.accept(local == 1, pauses[local]);
        }
        return mixer;
    }

    public synchronized void sent(ProjectionPcm active) {
        // Ignored for a stale mixer or when local output is already muted, so local mute is
        // requested once per mixer.
        if (mixer != active || sending) return;
        sending = true;
        muteLocal.accept(true);
    }

    public synchronized void end(ProjectionPcm active) {
        if (mixer != active) return;
        mixer = null;
        // Unmutes only if sent had muted local output.
        if (sending) muteLocal.accept(false);
        sending = false;
    }
}
