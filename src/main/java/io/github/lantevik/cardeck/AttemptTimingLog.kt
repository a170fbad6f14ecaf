/*
 * Logs audio timing and send-gap metrics on the attempt's handler, with each kind limited to one
 * queued log at a time. Callers can report often: extra reports are dropped, and each logged line
 * carries the time at which its report arrived.
 */
package io.github.lantevik.cardeck

import android.os.SystemClock

import java.util.concurrent.atomic.AtomicBoolean

internal class AttemptTimingLog(
    private val gapTimingQueued: AtomicBoolean,
    private val normalTimingQueued: AtomicBoolean,
    private val attempt: CarPlayOutput.Attempt,
) : (Boolean, String) -> Unit {
    override fun invoke(gap: Boolean, metrics: String) {
        // Gap and normal reports use separate flags, so a pending gap log never suppresses a
        // timing log, and the reverse.
        val queued = if (gap) gapTimingQueued else normalTimingQueued
        // Stamped before posting, so the logged time is when the report arrived, not when the
        // handler ran it.
        val observedAt = SystemClock.elapsedRealtime()
        // At most one pending log per kind; later reports are dropped until it has been written.
        if (!queued.compareAndSet(false, true)) return
        attempt.handler.post {
            try {
                attempt.logger.log(
                    if (gap) "CARPLAY_AUDIO_SEND_GAP" else "CARPLAY_AUDIO_TIMING",
                    "$metrics observedElapsedMs=$observedAt",
                )
            } finally {
                // Cleared in finally so that a throwing logger still reopens the slot; otherwise
                // that kind would stay silenced for good.
                queued.set(false)
            }
        }
    }
}
