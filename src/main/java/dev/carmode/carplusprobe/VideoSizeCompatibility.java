/*
 * Decides when a large landscape request should be retried at 1280x720, and whether that retry is
 * confirmed or abandoned. begin creates an Attempt and makes it current, and sample,
 * recoverOriginal and retryTransport act only on that current attempt, so reports about older
 * attempts are ignored. Per source profile, once compatibility is tried, later eligible attempts
 * stay at 720p. Once recoveringOriginal is set, attempts stay at the original size. The flags only
 * move forward until reset or a profile change.
 */
package dev.carmode.carplusprobe;

/** Tracks automatic compatibility retries for oversized landscape requests. */
public final class VideoSizeCompatibility {
    public static final int NONE = 0;
    public static final int RETRY_COMPATIBLE = 1;
    public static final int CONFIRMED = 2;

    /**
     * A condition must hold for both 2.5 seconds and 30 rendered frames before sample acts on it.
     */
    private static final long STABLE_MS = 2_500L;
    private static final long MIN_RENDERED_FRAMES = 30L;

    private String profile = "";
    private boolean triedCompatibility;
    private boolean recoveringOriginal;
    private boolean retriedTransport;
    private Attempt current;

    public synchronized void reset() {
        profile = "";
        triedCompatibility = false;
        recoveringOriginal = false;
        retriedTransport = false;
        current = null;
    }

    /** Starts a new attempt, resetting the state when the profile key changes. */
    public synchronized Attempt begin(String profileKey, boolean compatibleRetry,
                                      int mode, int width, int height) {
        if (!profile.equals(profileKey)) {
            reset();
            profile = profileKey;
        }
        // The caller's compatibleRetry starts compatibility for eligible requests, and it stays on
        // for later attempts unless recovery of the original size is under way.
        boolean compatible = eligible(mode, width, height)
                && !recoveringOriginal && (triedCompatibility || compatibleRetry);
        if (compatible) triedCompatibility = true;
        current = new Attempt(profileKey, mode, width, height, compatible);
        return current;
    }

    public static boolean mismatch(int mode, int requestedWidth, int requestedHeight,
                                   int negotiatedWidth, int negotiatedHeight,
                                   int actualWidth, int actualHeight) {
        // True when the negotiated size matches the request but the SPS reports 1280x720 with an
        // aspect off by more than 10%. For 2400x1080: |2400*720-1080*1280| = 345600, and 345600*100
        // exceeds 1080*1280*10 = 13824000, so it is a mismatch. For 1920x1080 the difference is 0,
        // so it is not.
        return eligible(mode, requestedWidth, requestedHeight)
                && negotiatedWidth == requestedWidth && negotiatedHeight == requestedHeight
                && actualWidth == 1280 && actualHeight == 720
                && Math.abs((long) requestedWidth * actualHeight
                        - (long) requestedHeight * actualWidth) * 100
                        > (long) requestedHeight * actualWidth * 10;
    }

    private static boolean eligible(int mode, int width, int height) {
        // Only original or balanced landscape requests strictly larger than 1280x720 qualify.
        return (mode == VideoRequest.ORIGINAL || mode == VideoRequest.BALANCED)
                && width > 1280 && height > 720 && width > height;
    }

    /**
     * Confirms a healthy compatible 720p stream; otherwise schedules a one-way retry.
     */
    public synchronized int sample(Attempt attempt, long now, long rendered, long epoch,
                                   boolean displayed, int negotiatedWidth, int negotiatedHeight,
                                   int actualWidth, int actualHeight) {
        if (attempt == null || attempt != current) return NONE;
        // For a compatible attempt, the watched condition is a displayed 720p stream awaiting
        // confirmation. For an original attempt, it is the size mismatch, checked only before any
        // compatibility try or recovery.
        boolean bad = attempt.compatible
                ? negotiatedWidth == 1280 && negotiatedHeight == 720
                        && actualWidth == 1280 && actualHeight == 720
                : !triedCompatibility && !recoveringOriginal && mismatch(attempt.mode,
                        attempt.width, attempt.height, negotiatedWidth, negotiatedHeight,
                        actualWidth, actualHeight);
        // Any sample where nothing is displayed or the condition is absent restarts the stability
        // window.
        if (!displayed || !bad) {
            attempt.clearSample();
            return NONE;
        }
        // The window restarts on the first sample, a new epoch, a new output size, a render
        // counter that went backwards, or a clock that went back.
        if (attempt.since < 0 || attempt.epoch != epoch || attempt.sampleWidth != actualWidth
                || attempt.sampleHeight != actualHeight || rendered < attempt.units
                || now < attempt.since) {
            attempt.since = now;
            attempt.units = rendered;
            attempt.epoch = epoch;
            attempt.sampleWidth = actualWidth;
            attempt.sampleHeight = actualHeight;
            return NONE;
        }
        // E.g. since 1000 ms and units 10: at now 3600 with rendered 45, 2600 ms and 35 frames
        // both pass.
        if (now - attempt.since < STABLE_MS || rendered - attempt.units < MIN_RENDERED_FRAMES)
            return NONE;
        if (attempt.compatible) {
            // CONFIRMED is returned only once per attempt.
            if (attempt.confirmed) return NONE;
            attempt.confirmed = true;
            return CONFIRMED;
        }
        // Marks compatibility tried, so the next begin for an eligible request produces a 720p
        // attempt.
        triedCompatibility = true;
        return RETRY_COMPATIBLE;
    }

    /** Only an unconfirmed compatible attempt may restore one original session. */
    public synchronized boolean recoverOriginal(Attempt attempt, String reason) {
        if (attempt == null || attempt != current || !attempt.compatible
                || attempt.confirmed || recoveringOriginal) return false;
        // Recovery is allowed only for connection, timeout, transport and decode failures.
        if (!"CONNECT_FAILED".equals(reason) && !"PEER_EOF".equals(reason)
                && !"PEER_TIMEOUT".equals(reason)
                && !"VIDEO_TIMEOUT".equals(reason)
                && !"FIRST_VIDEO_TIMEOUT".equals(reason)
                && !"TRANSPORT_FAILED".equals(reason)
                && !"DECODE_FAILED".equals(reason)) return false;
        // One-way: afterwards begin yields no compatible attempts until reset or a profile change.
        recoveringOriginal = true;
        return true;
    }

    /** Allows one transport retry of an unconfirmed, never-rendered compatible attempt. */
    public synchronized boolean retryTransport(Attempt attempt, String reason, boolean rendered) {
        // Allowed once per profile, and only while the compatible attempt has rendered nothing.
        if (attempt == null || attempt != current || !attempt.compatible
                || attempt.confirmed || rendered || recoveringOriginal
                || retriedTransport) return false;
        if (!"CONNECT_FAILED".equals(reason) && !"PEER_EOF".equals(reason)
                && !"PEER_TIMEOUT".equals(reason)
                && !"TRANSPORT_FAILED".equals(reason)) return false;
        retriedTransport = true;
        return true;
    }

    public static final class Attempt {
        public final String profile;
        public final int mode;
        public final int originalWidth;
        public final int originalHeight;
        public final boolean compatible;
        public final int width;
        public final int height;

        private boolean confirmed;
        /**
         * -1 marks no open stability window; epoch -1 ensures the first sample opens one.
         */
        private long since = -1;
        private long units;
        private long epoch = -1;
        private int sampleWidth;
        private int sampleHeight;

        private Attempt(String profile, int mode, int originalWidth, int originalHeight,
                        boolean compatible) {
            this.profile = profile;
            this.mode = mode;
            this.originalWidth = originalWidth;
            this.originalHeight = originalHeight;
            this.compatible = compatible;
            // A compatible attempt requests 1280x720 while originalWidth and originalHeight keep
            // the size it replaced.
            width = compatible ? 1280 : originalWidth;
            height = compatible ? 720 : originalHeight;
        }

        private void clearSample() { since = -1; }
    }
}
