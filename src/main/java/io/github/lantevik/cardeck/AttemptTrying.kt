/*
 * Reports a numbered try for the bound UI request to the attempt's UI trace.
 */
package io.github.lantevik.cardeck

internal class AttemptTrying(
    private val attempt: CarPlayOutput.Attempt,
    private val request: Long,
) : (Int) -> Unit {
    override fun invoke(number: Int) = attempt.uiTrace.trying(request, number)
}
