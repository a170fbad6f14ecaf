/*
 * Records an audio order status, with no order string, only when the media profile is ADAPTIVE;
 * other profiles ignore the status.
 */
package io.github.lantevik.cardeck

internal class AttemptRememberOrderStatus(
    private val attempt: CarPlayOutput.Attempt,
) : (Int) -> Unit {
    override fun invoke(status: Int) {
        if (attempt.profile.media == HeadUnitProfile.Media.ADAPTIVE) {
            attempt.rememberAudioOrder(null, status)
        }
    }
}
