/*
 * Exposes Thread.sleep as a function that blocks the caller for the given milliseconds.
 */
package io.github.lantevik.cardeck

internal object ThreadSleeper : (Long) -> Unit {
    override fun invoke(millis: Long) = Thread.sleep(millis)
}
