/*
 * Triggers the attempt's bond-hint refresh each time it is invoked.
 */
package io.github.lantevik.cardeck

internal class RefreshBondHint(private val attempt: CarPlayOutput.Attempt) : () -> Unit {
    override fun invoke() = attempt.refreshBondHint()
}
