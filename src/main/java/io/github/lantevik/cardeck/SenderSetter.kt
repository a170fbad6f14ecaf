/*
 * Stores the given sender session on the round, replacing any earlier one.
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.iap2.Iap2SenderSession

internal class SenderSetter(private val round: CarPlayOutput.Attempt.Round) : (Iap2SenderSession) -> Unit {
    override fun invoke(value: Iap2SenderSession) {
        round.sender = value
    }
}
