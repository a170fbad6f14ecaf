/*
 * Records Wi-Fi credentials received during a round. It flags the round and the attempt as having
 * seen credentials, offers the hotspot to attempt.hotspots, and always refreshes the Bluetooth
 * summary. firstCredentials is shared with the caller and keeps only the round-relative time of
 * the first credentials. The current hotspot and its endpoint are read before the offer, so an
 * endpoint from an offer that stays current can be copied into this round.
 */
package io.github.lantevik.cardeck

import android.os.SystemClock

import io.github.lantevik.cardeck.iap2.Iap2SenderSession

import kotlin.jvm.internal.Ref

internal class WifiCredentialsHandler(
    private val firstCredentials: Ref.ObjectRef<Long?>,
    private val round: CarPlayOutput.Attempt.Round,
    private val attempt: CarPlayOutput.Attempt,
) : (Iap2SenderSession.WifiConfiguration, Boolean) -> Unit {
    override fun invoke(wifi: Iap2SenderSession.WifiConfiguration, discoveryHandover: Boolean) {
        if (firstCredentials.element == null) {
            firstCredentials.element = round.duration(SystemClock.elapsedRealtime())
        }
        round.credentials = true
        // Holds the credentials only for a discovery handover, otherwise null.
        round.discoveryCredentials = wifi.takeIf { discoveryHandover }
        attempt.hotspotSeen = true
        val previous = attempt.hotspots.current
        val previousEndpoint = previous?.round?.endpoint
        if (attempt.hotspots.offer(round, wifi)) {
            // When the earlier offer was kept, carry its endpoint over to this round.
            val keptOffer = previous != null && attempt.hotspots.current === previous
            // The endpoint is copied only when this round has none yet, so an endpoint this round
            // already learned is never overwritten.
            if (keptOffer && previousEndpoint != null && round.endpoint == null) {
                round.update(previousEndpoint)
            }
            attempt.logger.log(
                "CARPLAY_WIFI_CREDENTIALS",
                buildString { append("round=").append(round.number).append(" security=").append(wifi.securityType ?: "unspecified").append(" hasPassphrase=").append(wifi.passphrase.isNotEmpty()).append(" keptWifiOffer=").append(keptOffer) },
            )
        }
        attempt.summary.bluetooth(attempt.attemptId, attempt.bluetoothEvidence())
    }
}
