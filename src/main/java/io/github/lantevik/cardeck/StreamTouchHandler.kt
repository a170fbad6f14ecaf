/*
 * Passes stream property maps to the attempt's streamEnableTouch together with the AirPlay client
 * fixed at construction.
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.airplay.AirPlayClient

internal class StreamTouchHandler(
    private val attempt: CarPlayOutput.Attempt,
    private val airPlay: AirPlayClient,
) : (Map<String, ByteArray?>) -> Unit {
    override fun invoke(props: Map<String, ByteArray?>) =
        attempt.streamEnableTouch(airPlay, props)
}
