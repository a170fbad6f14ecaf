/*
 * Forwards an audio order and status to the attempt for every profile, unlike the ADAPTIVE-only
 * status callback.
 */
package io.github.lantevik.cardeck

internal class AttemptRememberOrder(
    private val attempt: CarPlayOutput.Attempt,
) : (String?, Int) -> Unit {
    override fun invoke(order: String?, status: Int) =
        attempt.rememberAudioOrder(order, status)
}
