/*
 * Binds a round and its link channel so that each endpoint it receives is handed to the attempt's
 * bluetoothEndpoint along with them.
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.transport.Iap2LinkChannel

internal class EndpointHandler(
    private val round: CarPlayOutput.Attempt.Round,
    private val attempt: CarPlayOutput.Attempt,
    private val channel: Iap2LinkChannel,
) : (Iap2SenderSession.CarPlayEndpoint) -> Unit {
    override fun invoke(endpoint: Iap2SenderSession.CarPlayEndpoint) =
        attempt.bluetoothEndpoint(round, channel, endpoint)
}
