/*
 * Wraps a display negotiation so its info request can be started through a plain no-argument
 * function.
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.video.CarPlayDisplayNegotiation

internal class AttemptBeginInfoRequest(
    private val negotiation: CarPlayDisplayNegotiation,
) : () -> Unit {
    override fun invoke() = negotiation.beginInfoRequest()
}
