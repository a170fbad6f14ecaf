/*
 * Marks when VW PCM setup was requested by storing the elapsed time on the attempt, recording a
 * summary event and logging it.
 */
package io.github.lantevik.cardeck

import android.os.SystemClock

internal class AttemptVwSetup(
    private val attempt: CarPlayOutput.Attempt,
) : () -> Unit {
    override fun invoke() {
        attempt.vwAudioSetupAt = SystemClock.elapsedRealtime()
        attempt.summary.event(attempt.attemptId, "vw_pcm_setup_request")
        attempt.logger.log(
            "CARPLAY_AUDIO",
            "VW PCM SETUP after native video and OEM PCM type=100 rate=48000",
        )
    }
}
