/*
 * A deferred step that, when invoked, starts an MguAccessoryProof from a certificate frame's body,
 * an issuer stream and session.random.
 */
package io.github.lantevik.cardeck.iap2

import java.io.InputStream

internal class StartMguProof(
	private val certificate: Iap2Csm.Frame,
	private val issuers: InputStream,
	private val session: Iap2SenderSession
) : () -> MguAccessoryProof {

	override fun invoke(): MguAccessoryProof =
		MguAccessoryProof.start(certificate.body, issuers, session.random)
}
