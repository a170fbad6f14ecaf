/*
 * Routes a message string into the attempt's trace as a function value.
 */
package io.github.lantevik.cardeck

internal class AttemptTrace(
    private val attempt: CarPlayOutput.Attempt,
) : (String) -> Unit {
    override fun invoke(message: String) = attempt.trace(message)
}
