/*
 * Applies an audio state change to the output under the output's lock, but only for the current
 * live attempt. It then logs the reason and records the first Wi-Fi audio write as a summary
 * event.
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.audio.CarPlayAudioState

internal class AttemptAudioStateChange(
    private val output: CarPlayOutput,
    private val attempt: CarPlayOutput.Attempt,
) : (CarPlayAudioState, String) -> Unit {
    override fun invoke(state: CarPlayAudioState, reason: String) = synchronized(output) {
        // A cancelled or network-lost attempt, or one that is no longer current, must not
        // overwrite audioState; such changes are dropped without logging.
        if (output.current !== attempt || attempt.cancelled || attempt.lostNetwork) return@synchronized
        output.audioState = state
        // The reason text selects the event: "sent first OEM audio codec=PCM" gives
        // first_wifi_pcm_write, and any other codec text gives first_wifi_aac_write.
        if (reason.startsWith("sent first OEM audio")) {
            attempt.summary.event(
                attempt.attemptId,
                if (reason.contains("codec=PCM")) "first_wifi_pcm_write" else "first_wifi_aac_write",
            )
        }
        attempt.logger.log("CARPLAY_AUDIO", reason)
    }
}
