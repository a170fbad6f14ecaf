/*
 * Limits drawing of decoded frames to the target fps: decoded records each arrival, and shouldDraw
 * hands out draw slots spaced intervalNs apart.
 */
package io.github.lantevik.cardeck.video

class CarPlayFrameCadence(fps: Int) {
    private val intervalNs = 1_000_000_000L / fps
    private var lastDecodedNs: Long? = null
    private var nextDrawNs = 0L

    fun decoded(nowNs: Long) {
        if (lastDecodedNs == null) nextDrawNs = nowNs
        lastDecodedNs = nowNs
    }

    fun shouldDraw(nowNs: Long): Boolean {
        val decoded = lastDecodedNs ?: return false
        // Nothing is drawn once the last decode is more than 0.5 s old, or before the next slot is
        // due.
        if (nowNs - decoded > 500_000_000L || nowNs < nextDrawNs) return false
        val late = nowNs - nextDrawNs
        // When a full interval or more late, scheduling restarts from now instead of bursting; for
        // example, 40 ms late at 60 fps sets the next slot to now plus 16,666,666 ns.
        nextDrawNs = if (late >= intervalNs) nowNs else nextDrawNs
        nextDrawNs += intervalNs
        return true
    }
}
