/*
 * Starts the audio output with the session key and stream activation. It passes an AttemptVwSetup
 * callback, which the output can invoke to record the VW PCM setup request.
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.audio.CarPlayAudioOutput
import io.github.lantevik.cardeck.audio.CarPlayStreamActivation

internal class AttemptAudioStart(
    private val audio: CarPlayAudioOutput,
    private val sessionKey: ByteArray,
    private val activation: CarPlayStreamActivation,
    private val attempt: CarPlayOutput.Attempt,
) : () -> Unit {
    override fun invoke() = audio.start(sessionKey, activation, AttemptVwSetup(attempt))
}
