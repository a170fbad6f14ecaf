/*
 * Registers one descriptor with the attempt's touch component as a one-entry map keyed by its id
 * and tagged "iap2".
 */
package io.github.lantevik.cardeck

internal class AttemptAddDevices(
    private val attempt: CarPlayOutput.Attempt,
) : (String, ByteArray) -> Unit {
    override fun invoke(id: String, descriptor: ByteArray) =
        attempt.touch.addDevices(mapOf(id to descriptor), "iap2")
}
