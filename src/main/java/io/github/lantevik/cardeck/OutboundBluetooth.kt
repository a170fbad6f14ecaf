/*
 * Runs the attempt's Bluetooth session on a given link channel with a timeout. The role is always
 * set to "outbound".
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.transport.Iap2LinkChannel

internal class OutboundBluetooth(
    private val attempt: CarPlayOutput.Attempt,
) : (Iap2LinkChannel, Long) -> Unit {
    override fun invoke(channel: Iap2LinkChannel, timeout: Long) =
        attempt.runBluetooth(channel, timeout, role = "outbound")
}
