/*
 * Triggers the AirPlay client's mode announcement through a no-argument function.
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.airplay.AirPlayClient

internal class AttemptAnnounce(
    private val airPlay: AirPlayClient,
) : () -> Unit {
    override fun invoke() { airPlay.modes.announce() }
}
