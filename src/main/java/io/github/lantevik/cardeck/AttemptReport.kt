/*
 * Forwards a device's report to the attempt's touch component under "iap2" and returns that call's
 * Boolean result.
 */
package io.github.lantevik.cardeck

internal class AttemptReport(
    private val attempt: CarPlayOutput.Attempt,
) : (String, ByteArray) -> Boolean {
    override fun invoke(id: String, report: ByteArray): Boolean =
        attempt.touch.report(id, report, "iap2")
}
