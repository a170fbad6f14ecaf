package io.github.lantevik.cardeck.net

/**
 * Bounded retries: one after 2 s, one after 5 s, then none. Sustained video writes
 * refill the budget.
 */
internal class HotspotRetryBudget {
    private var used = 0
    private var firstWrite = -1L
    private var lastWrite = -1L

    /** A video write just succeeded at [now]: a gap over 5 s restarts the streak, 120 s of streak refills the budget. */
    fun wroteVideo(now: Long) {
        if (used == 0) return
        firstWrite = if (lastWrite >= 0L && now - lastWrite in 0L..5_000L) firstWrite else now
        lastWrite = now
        if (now - firstWrite >= 120_000L) used = 0
    }

    /** The delay before the next retry, or null once the budget is spent; always restarts the write streak. */
    fun nextDelay(): Long? {
        firstWrite = -1
        lastWrite = -1
        val delay = when (used) {
            0 -> 2_000L
            1 -> 5_000L
            else -> return null
        }
        used++
        return delay
    }
}
