/*
 * A monotonic millisecond clock taken from System.nanoTime, fit for intervals but not wall-clock
 * time.
 */
package io.github.lantevik.cardeck.airplay

internal object NowMillis : () -> Long {

    override fun invoke(): Long = System.nanoTime() / 1_000_000L
}
