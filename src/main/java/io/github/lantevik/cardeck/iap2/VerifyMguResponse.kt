/*
 * A deferred step that, when invoked, checks a received frame's body against an MguAccessoryProof.
 */
package io.github.lantevik.cardeck.iap2

internal class VerifyMguResponse(
	private val proof: MguAccessoryProof,
	private val response: Iap2Csm.Frame
) : () -> Unit {

	override fun invoke() {
		proof.verifyResponse(response.body)
	}
}
