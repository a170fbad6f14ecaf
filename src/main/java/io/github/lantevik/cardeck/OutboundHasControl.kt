/*
 * True when inbound control is already published or the attempt's advertiser is advertising. The
 * advertiser is asked only if the first test fails.
 */
package io.github.lantevik.cardeck

internal class OutboundHasControl(
    private val output: CarPlayOutput,
    private val attempt: CarPlayOutput.Attempt,
) : () -> Boolean {
    override fun invoke(): Boolean =
        output.inbound.controlPublished || attempt.advertiser.isAdvertising
}
