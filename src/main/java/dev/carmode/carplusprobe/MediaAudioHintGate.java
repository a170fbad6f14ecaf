/*
 * Decides when a media-audio hint may fire. windowEligible() says whether observation applies, and
 * observe() returns true once a byte counter has kept advancing.
 */
package dev.carmode.carplusprobe;

/** Reports true once a byte counter has kept advancing for at least 3 s without a pause over 1 s. */
final class MediaAudioHintGate {
    private long bytes = -1, started = -1, lastAdvance = -1;

    static boolean windowEligible(boolean directActive, boolean canonicalMedia,
            boolean mediaProgressArmed, boolean screenActive) {
        return mediaProgressArmed && (directActive || (canonicalMedia && screenActive));
    }

    void reset() { bytes = -1; started = -1; lastAdvance = -1; }

    /**
     * A counter that drops starts a new baseline. A gap over 1 s restarts the window: advances at
     * 0, 900 and 3_000 ms give false at 3_000, since 2_100 ms had passed.
     */
    boolean observe(long now, long current) {
        if (bytes < 0 || current < bytes) { reset(); bytes = current; return false; }
        if (lastAdvance >= 0 && now - lastAdvance > 1_000) { started = -1; lastAdvance = -1; }
        if (current == bytes) return false;
        bytes = current; if (started < 0) started = now; lastAdvance = now;
        return now - started >= 3_000;
    }
}
