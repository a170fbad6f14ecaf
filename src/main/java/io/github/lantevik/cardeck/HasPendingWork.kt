/*
 * True when the attempt is cancelled, has lost its network, or has a queued frame.
 */
package io.github.lantevik.cardeck

internal class HasPendingWork(private val attempt: CarPlayOutput.Attempt) : () -> Boolean {
    override fun invoke(): Boolean =
        attempt.cancelled || attempt.lostNetwork || attempt.frames.hasQueuedFrame()
}
