/*
 * Runs the retry advertisement for a fixed attempt, offer, credentials, round and network each
 * time it is invoked.
 */
package io.github.lantevik.cardeck

import android.net.Network
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.net.CarPlayHotspotJoin

internal class AirPlayRetryAdvertiser(
    private val attempt: CarPlayOutput.Attempt,
    private val offer: CarPlayHotspotJoin.Offer<CarPlayOutput.Attempt.Round>,
    private val credentials: Iap2SenderSession.WifiConfiguration,
    private val round: CarPlayOutput.Attempt.Round,
    private val network: Network,
) : (Int) -> Unit {
    /**
     * The Int argument is not used, and the Boolean that runEnsureRetryAdvertisement returns is
     * dropped.
     */
    override fun invoke(dialRound: Int) {
        CarPlayOutput.Attempt.runEnsureRetryAdvertisement(
            attempt, offer, credentials, round, network,
        )
    }
}
