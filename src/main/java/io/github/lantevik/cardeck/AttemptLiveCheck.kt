/*
 * Reports whether the attempt is still live for a given UI request. It must not be cancelled, lost
 * to the network or ended, its AirPlay session must be alive, and the request must still be
 * current.
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.airplay.AirPlayClient

internal class AttemptLiveCheck(
    private val attempt: CarPlayOutput.Attempt,
    private val airPlay: AirPlayClient,
    private val request: Long,
) : () -> Boolean {
    override fun invoke(): Boolean =
        !attempt.cancelled &&
            !attempt.lostNetwork &&
            attempt.liveness.endedBy == null &&
            airPlay.isSessionAlive() &&
            attempt.uiTrace.current(request)
}
