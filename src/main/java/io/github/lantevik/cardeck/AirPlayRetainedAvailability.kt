/*
 * Reports whether the retained hotspot's network is still usable, by passing its fixed inputs to
 * runRetainedNetworkAvailable.
 */
package io.github.lantevik.cardeck

import android.net.Network
import io.github.lantevik.cardeck.iap2.Iap2SenderSession

internal class AirPlayRetainedAvailability(
    private val retained: CarPlayOutput.RetainedHotspot,
    private val attempt: CarPlayOutput.Attempt,
    private val credentials: Iap2SenderSession.WifiConfiguration,
    private val network: Network,
) : () -> Boolean {
    /**
     * Each call re-evaluates the check; nothing is cached.
     */
    override fun invoke(): Boolean = CarPlayOutput.Attempt.runRetainedNetworkAvailable(
        retained, attempt, credentials, network,
    )
}
