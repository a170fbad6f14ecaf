/*
 * Marks the bound UI request as owned and gives the trace a function that fetches the screen key
 * from the frames on demand.
 */
package io.github.lantevik.cardeck

internal class AttemptOwned(
    private val attempt: CarPlayOutput.Attempt,
    private val request: Long,
) : () -> Unit {
    override fun invoke() = attempt.uiTrace.owned(
        request,
        AttemptFrameScreenKey(attempt.frames),
    )
}
