/*
 * Runs the attempt's Bluetooth session on an inbound channel.
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.transport.Iap2LinkChannel

internal class InboundSessionRunner(
    private val attempt: CarPlayOutput.Attempt,
) : (Iap2LinkChannel, Long) -> Unit {
    override fun invoke(channel: Iap2LinkChannel, timeout: Long) {
        // The label inbound is fixed here, and the timeout is passed through unchanged.
        attempt.runBluetooth(channel, timeout, "inbound")
    }
}
