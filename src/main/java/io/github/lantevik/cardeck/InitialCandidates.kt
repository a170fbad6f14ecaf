/*
 * Wraps one call to Attempt.candidates with fixed arguments, so it can be passed around as a
 * function whose only input is whether the framework generation is known. Each call first checks
 * that the retained network is still available and throws Failed(WIFI_LOST) if it is not. The Ref
 * holders nextAdvertise, fallbackIndex, matchingInvite and previousSources are shared with whoever
 * built this object. Anything candidates writes into them is therefore seen by later calls and by
 * that code.
 */
package io.github.lantevik.cardeck

import android.net.Network

import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.net.CarPlayCtrlInvite
import io.github.lantevik.cardeck.net.CarPlayHotspotJoin
import io.github.lantevik.cardeck.net.CarPlayServiceBrowser

import kotlin.jvm.internal.Ref

internal class InitialCandidates(
    private val retained: CarPlayOutput.RetainedHotspot?,
    private val attempt: CarPlayOutput.Attempt,
    private val credentials: Iap2SenderSession.WifiConfiguration?,
    private val network: Network?,
    private val offer: CarPlayHotspotJoin.Offer<CarPlayOutput.Attempt.Round>,
    private val nextAdvertise: Ref.LongRef,
    private val round: CarPlayOutput.Attempt.Round,
    private val discovery: CarPlayServiceBrowser?,
    private val fallbackIndex: Ref.IntRef,
    private val retainedRequest: Boolean,
    private val matchingInvite: Ref.ObjectRef<CarPlayCtrlInvite?>,
    private val requireIdentity: Boolean,
    private val previousSources: Ref.ObjectRef<String?>,
) : (Boolean) -> Iap2SenderSession.CarPlayEndpoint? {
    override fun invoke(frameworkGenerationKnown: Boolean): Iap2SenderSession.CarPlayEndpoint? {
        // The check runs on every call rather than once at construction, so a network lost between
        // calls stops the search before any candidate is looked up.
        if (!attempt.retainedNetworkAvailable(retained, credentials, network)) {
            throw CarPlayOutput.Failed(CarPlayOutput.Phase.WIFI_LOST)
        }
        // Note that retained here receives the Boolean retainedRequest, not the RetainedHotspot
        // used in the check above. fallbackBudgetExhausted is always false on this path.
        return attempt.candidates(
            offer = offer,
            network = network,
            nextAdvertise = nextAdvertise,
            credentials = credentials,
            round = round,
            discovery = discovery,
            fallbackIndex = fallbackIndex,
            retained = retainedRequest,
            matchingInvite = matchingInvite,
            requireIdentity = requireIdentity,
            previousSources = previousSources,
            frameworkGenerationKnown = frameworkGenerationKnown,
            fallbackBudgetExhausted = false,
        )
    }
}
