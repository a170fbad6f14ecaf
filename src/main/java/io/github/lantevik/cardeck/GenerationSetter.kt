/*
 * Stores each reported link generation on the round, replacing any earlier value, so the round
 * keeps only the latest one.
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.iap2.ReceiverProfile

internal class GenerationSetter(private val round: CarPlayOutput.Attempt.Round) : (ReceiverProfile.LinkGeneration) -> Unit {
    override fun invoke(value: ReceiverProfile.LinkGeneration) {
        round.generation = value
    }
}
