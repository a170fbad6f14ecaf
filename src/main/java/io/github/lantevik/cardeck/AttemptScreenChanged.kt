/*
 * Handles a screen-state change by recording a "main_screen_owned" summary event when the screen
 * is owned. It then passes the state and both flags to the UI trace, with a function that fetches
 * the screen key from the attempt's frames on demand.
 */
package io.github.lantevik.cardeck

internal class AttemptScreenChanged(
    private val attempt: CarPlayOutput.Attempt,
) : (String, Boolean, Boolean) -> Unit {
    override fun invoke(state: String, owned: Boolean, returned: Boolean) {
        if (owned) {
            attempt.summary.event(attempt.attemptId, "main_screen_owned")
        }
        attempt.uiTrace.screenChanged(
            state,
            owned,
            returned,
            AttemptScreenKey(attempt.frames),
        )
    }
}
