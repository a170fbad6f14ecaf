/*
 * Handles a port wake: if the attempt is still active it logs an event, nudges the round's sender
 * and makes sure the retry advertisement is in place, then logs the outcome.
 */
package io.github.lantevik.cardeck

import android.net.Network
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.net.CarPlayHotspotJoin

internal class AirPlayPortWake(
    private val attempt: CarPlayOutput.Attempt,
    private val round: CarPlayOutput.Attempt.Round,
    private val offer: CarPlayHotspotJoin.Offer<CarPlayOutput.Attempt.Round>,
    private val network: Network,
    private val credentials: Iap2SenderSession.WifiConfiguration,
) : (Int) -> Unit {
    override fun invoke(wake: Int) {
        // A local function, so each call re-reads the current state; the hotspot check uses
        // identity, so an equal but different offer counts as inactive.
        fun active() = !attempt.cancelled && !attempt.lostNetwork &&
            attempt.hotspots.current === offer &&
            offer.network.available(network)

        if (!active()) return
        attempt.summary.event(attempt.attemptId, "port_wake")
        // With no sender, this is false and nothing is sent.
        val wakeSent = round.sender?.nudgeAvailability() == true
        // Activity is checked again after the nudge, and the && skips advertising if the attempt
        // stopped meanwhile.
        val advertised = active() && CarPlayOutput.Attempt.runEnsureRetryAdvertisement(
            attempt, offer, credentials, round, network,
        )
        attempt.logger.log(
            "CARPLAY_PORT_WAKE",
            "round=${round.number} wake=$wake iap2Sent=$wakeSent ctrlReady=$advertised",
        )
    }
}
