/*
 * Liveness clock of one LoopbackSession. Every reader reports each received frame through
 * packet(), VIDEO 0x20001 frames as video progress; startVideo() arms the first-video window at
 * HANDSHAKE_COMPLETE; the session's 500 ms loop calls poll(), which trips at most once and names
 * the fail code. After a trip packet() returns false, so the readers stop quietly while the
 * session fails with the returned code.
 *
 * Thresholds (app clock, SystemClock.elapsedRealtime):
 *   PEER_TIMEOUT         10 s without a frame on any channel
 *   FIRST_VIDEO_TIMEOUT  15 s after startVideo without a video frame
 *   VIDEO_TIMEOUT        15 s since the last video frame
 * Nothing trips before streaming (the session's 45 s negotiation limit covers that), and while
 * sourceFirst holds the video clocks are held at now, so the video windows restart when the
 * receiver arrives.
 */
package dev.carmode.carplusprobe;

/** Thread-safe: seven readers, the watchdog loop and the handshake thread call it. */
public final class StreamWatchdog {
    public enum Timeout {
        PEER_TIMEOUT("10s without any packet from the source"),
        FIRST_VIDEO_TIMEOUT("15s after handshake without a first video frame"),
        VIDEO_TIMEOUT("video stalled for 15s");

        public final String detail;
        Timeout(String detail) { this.detail = detail; }
    }

    private static final long PEER_MS = 10_000, VIDEO_MS = 15_000;

    private long lastPacket, videoClock;
    private boolean videoStarted, videoSeen;
    private Timeout tripped;

    /** False once a timeout has tripped. */
    public synchronized boolean packet(long now, boolean videoProgress) {
        if (tripped != null) return false;
        lastPacket = now;
        if (videoProgress) {
            videoSeen = true;
            videoClock = now;
        }
        return true;
    }

    public synchronized void startVideo(long now) {
        videoStarted = true;
        if (!videoSeen) videoClock = now;
    }

    /** Null while nothing is due; a tripped timeout is returned once. */
    public synchronized Timeout poll(long now, boolean streaming, boolean sourceFirst) {
        if (tripped != null || !streaming) return null;
        if (sourceFirst) videoClock = now;
        if (now - lastPacket >= PEER_MS) tripped = Timeout.PEER_TIMEOUT;
        else if (videoStarted && now - videoClock >= VIDEO_MS)
            tripped = videoSeen ? Timeout.VIDEO_TIMEOUT : Timeout.FIRST_VIDEO_TIMEOUT;
        return tripped;
    }
}
