/*
 * Paces Bluetooth dial attempts with shared mutable state: a 60-second passive window after a
 * failed unadvertised dial, a retry delay that grows with consecutive early closures, and one
 * audio release allowed between a repeated failure and a final dial.
 */
package io.github.lantevik.cardeck.bt

class CarPlayBluetoothDial(private val now: () -> Long) {
    private var passiveUntil: Long? = null
    private var previousDialFailed = false
    private var audioReleaseRequested = false
    private var earlyClosures = 0

    val waitingForInbound: Boolean get() = passiveUntil != null
    /**
     * Returns true only on the first call after the deadline has passed, clearing the window;
     * before that, or with no window, it returns false.
     */
    fun finishPassiveWindow(): Boolean = passiveUntil?.let {
        if (now() < it) return false
        passiveUntil = null
        true
    } ?: false

    fun <T> tryUnadvertised(canDial: () -> Boolean, dial: () -> T?): T? =
        if (waitingForInbound || !canDial()) null else dial().also {
            // A null dial opens the passive window, and waitingForInbound then blocks unadvertised
            // dials until finishPassiveWindow clears it.
            if (it == null) passiveUntil = now() + 60_000
        }

    fun nextRetryMs(closedAfterMs: Long?): Long {
        // Only closures within 2 s count, capped at 4; three in a row give 24 s, while the first
        // still gives 3 s.
        earlyClosures = if (closedAfterMs != null && closedAfterMs in 0..2_000) {
            (earlyClosures + 1).coerceAtMost(4)
        } else 0
        return when (earlyClosures) {
            2 -> 16_000L
            3 -> 24_000L
            4 -> 30_000L
            else -> 3_000L
        }
    }

    fun <T> connect(
        canDial: () -> Boolean,
        dial: () -> T?,
        releaseAudio: () -> Boolean,
    ): T? {
        if (!canDial()) return null
        val firstAttempt = dial()
        if (firstAttempt != null) return firstAttempt
        // Release needs an earlier failed dial and happens at most once per instance, since
        // audioReleaseRequested is never cleared.
        val mayReleaseAudio = previousDialFailed && !audioReleaseRequested
        previousDialFailed = true
        if (!mayReleaseAudio || !canDial() || !releaseAudio()) return null
        audioReleaseRequested = true
        if (!canDial()) return null
        return dial()
    }

    companion object {
        private val audiMmi = Regex("^(?:Audi[ _-]+)?MMI(?:[ _-]|$)|^Audi[ _-]+MIB3(?:[ _-]|$)", RegexOption.IGNORE_CASE)
        fun mayReleaseAudio(deviceName: String, advertisedIap: Boolean): Boolean =
            advertisedIap && audiMmi.containsMatchIn(deviceName.trim())
    }
}
