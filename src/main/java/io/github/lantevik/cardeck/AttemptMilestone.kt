/*
 * Posts a named audio milestone to the attempt's handler and logs it under CARPLAY_AUDIO_MILESTONE
 * with its observation time.
 */
package io.github.lantevik.cardeck

import android.os.SystemClock

internal class AttemptMilestone(
    private val attempt: CarPlayOutput.Attempt,
) : (String) -> Unit {
    override fun invoke(event: String) {
        // Take the time before posting so the log shows when the event was observed.
        val at = SystemClock.elapsedRealtime()
        attempt.handler.post {
            attempt.logger.log("CARPLAY_AUDIO_MILESTONE", "$event observedElapsedMs=$at")
        }
    }
}
