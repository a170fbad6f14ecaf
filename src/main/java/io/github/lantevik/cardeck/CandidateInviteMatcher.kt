/*
 * Decides whether a candidate invite becomes the shared matchingInvite, optionally requiring the
 * receiver id to match a confirmed one, and records the result as a summary event.
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.net.CarPlayCtrlInvite
import kotlin.jvm.internal.Ref

internal class CandidateInviteMatcher(
    private val attempt: CarPlayOutput.Attempt,
    private val round: CarPlayOutput.Attempt.Round,
    private val matchingInvite: Ref.ObjectRef<CarPlayCtrlInvite?>,
    private val requireIdentity: Boolean,
) : (CarPlayCtrlInvite?) -> Unit {
    override fun invoke(candidate: CarPlayCtrlInvite?) {
        // A recovery's confirmed receiver id takes precedence over the round endpoint's device
        // identifier.
        val confirmedId = attempt.recovery?.confirmedReceiverId
            ?: round.endpoint?.deviceIdentifier
        // A null candidate, or one that fails the identity check, clears matchingInvite. Without
        // requireIdentity, any non-null candidate is kept.
        matchingInvite.element = candidate?.takeIf {
            !requireIdentity || (
                !confirmedId.isNullOrBlank() &&
                    confirmedId.equals(it.receiverId, ignoreCase = true))
        }
        // No event is recorded for a null candidate.
        if (candidate != null) {
            attempt.summary.event(
                attempt.attemptId,
                if (matchingInvite.element != null)
                    "matched_control_invite" else "invite_receiver_id_unconfirmed",
            )
        }
    }
}
