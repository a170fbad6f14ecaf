/*
 * Turns cumulative received, output and rendered frame counters into per-second rates, at most
 * once a second, and decides once whether to raise a low-frame-rate hint. sample must be called
 * repeatedly with growing counters, and shouldHint reads the observed, activeSamples and
 * lowSamples state that sample builds up.
 */
package dev.carmode.carplusprobe;

/**
 * Tracks received, output and rendered frame rates per video session and
 * reports once whether rendering stays well below the requested cap.
 */
public final class FpsMonitor {
    public double receivedRate, outputRate, renderRate, peak;
    private long time = -1, epoch = Long.MIN_VALUE;
    /**
     * observed is the sample time at which a render was first seen, or -1 before that.
     */
    private long rx, outputs, renders, observed = -1;
    private int lowSamples, activeSamples;
    private boolean offered;

    /** Clears rates and hint state. */
    public void reset() {
        time = -1; observed = -1; lowSamples = 0; activeSamples = 0; offered = false;
        peak = 0; renderRate = 0; outputRate = 0; receivedRate = 0;
    }

    /** Returns true when new rates were computed against the previous sample. */
    public boolean sample(long now, long rxCount, long outputCount, long renderCount,
                          boolean sameSession, long sessionEpoch, int cap) {
        // A changed epoch starts a new baseline so no rate spans two sessions.
        if (!sameSession || sessionEpoch != epoch || time < 0 || now - time > 2500 ||
                rxCount < rx || outputCount < outputs || renderCount < renders) {
            reset();
            epoch = sessionEpoch;
            time = now; rx = rxCount; outputs = outputCount; renders = renderCount;
            return false;
        }
        long elapsed = now - time;
        // A shorter interval keeps the old baseline, so time accumulates until at least a full
        // second has passed.
        if (elapsed < 1000) return false;
        // Example: 45 frames over 1500 ms give 30 per second.
        receivedRate = (rxCount - rx) * 1000.0 / elapsed;
        outputRate = (outputCount - outputs) * 1000.0 / elapsed;
        renderRate = (renderCount - renders) * 1000.0 / elapsed;
        time = now; rx = rxCount; outputs = outputCount; renders = renderCount;
        if (observed < 0 && renderCount > 0) observed = now;
        // Only count samples from live video: 2 s after the first render and
        // at least 5 frames/s received.
        if (observed >= 0 && now - observed >= 2000 &&
                receivedRate >= 5 && renderRate > 0) {
            activeSamples++;
            peak = Math.max(peak, renderRate);
            // Example: with cap 60 the threshold is 45, so 30 per second counts as low; a single
            // sample at or above the threshold resets the streak to zero.
            if (cap > 0 && renderRate < cap * 0.75) lowSamples++; else lowSamples = 0;
        } else lowSamples = 0;
        return true;
    }

    public boolean shouldHint(long now, int cap) {
        if (offered || observed < 0 || cap <= 0) return false;
        // After two minutes with no hint given, it gives up until reset.
        if (now - observed > 120_000) { offered = true; return false; }
        // Hint only after 30 s of observation with at least 8 active samples
        // and 8 consecutive low samples.
        if (now - observed < 30_000 || activeSamples < 8 || lowSamples < 8) return false;
        offered = true;
        return true;
    }

    public int activeSamples() { return activeSamples; }
}
