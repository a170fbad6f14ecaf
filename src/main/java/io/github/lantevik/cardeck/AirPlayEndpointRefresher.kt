/*
 * Gives a new endpoint on each call by re-running candidate discovery with refresh on, sharing the
 * Ref state it was built with.
 */
package io.github.lantevik.cardeck

import android.net.Network
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.net.CarPlayCtrlInvite
import io.github.lantevik.cardeck.net.CarPlayHotspotJoin
import io.github.lantevik.cardeck.net.CarPlayServiceBrowser
import kotlin.jvm.internal.Ref

/**
 * refreshCount is a shared holder, so its count keeps growing across calls and across every holder
 * of the same Ref.
 */
internal class AirPlayEndpointRefresher(
    private val refreshCount: Ref.IntRef,
    private val offer: CarPlayHotspotJoin.Offer<CarPlayOutput.Attempt.Round>,
    private val network: Network,
    private val nextAdvertise: Ref.LongRef,
    private val attempt: CarPlayOutput.Attempt,
    private val credentials: Iap2SenderSession.WifiConfiguration,
    private val round: CarPlayOutput.Attempt.Round,
    private val discovery: CarPlayServiceBrowser,
    private val fallbackIndex: Ref.IntRef,
    private val retainedRequest: Boolean,
    private val matchingInvite: Ref.ObjectRef<CarPlayCtrlInvite?>,
    private val requireIdentity: Boolean,
    private val previousSources: Ref.ObjectRef<String?>,
) : (Iap2SenderSession.CarPlayEndpoint) -> Iap2SenderSession.CarPlayEndpoint {
    /**
     * The endpoint passed in is ignored; the result comes only from the candidate run.
     */
    override fun invoke(
        endpoint: Iap2SenderSession.CarPlayEndpoint,
    ): Iap2SenderSession.CarPlayEndpoint {
        // The counter is raised before alignRetry is computed. The first call sees 1, so
        // alignRetry is false, the second sees 2, so it is true, and so on, alternating.
        refreshCount.element += 1
        return CarPlayOutput.Attempt.runCandidates(
            offer,
            network,
            nextAdvertise,
            attempt,
            credentials,
            round,
            discovery,
            fallbackIndex,
            retainedRequest,
            matchingInvite,
            requireIdentity,
            previousSources,
            refresh = true,
            alignRetry = refreshCount.element % 2 == 0,
        )
    }
}
