/*
 * Returns true while the attempt is not cancelled, reading the flag anew on each call.
 */
package io.github.lantevik.cardeck

internal class NotCancelled(private val attempt: CarPlayOutput.Attempt) : () -> Boolean {
    override fun invoke(): Boolean = !attempt.cancelled
}
