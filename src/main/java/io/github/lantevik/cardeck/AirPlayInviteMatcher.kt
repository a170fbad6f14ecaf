/*
 * Checks whether a host and port match a still-valid invite for this round. It first confirms the
 * attempt, selected car, access point and network still hold, then re-runs candidate discovery
 * without a refresh. Finally it checks the invite stored in the shared matchingInvite against the
 * endpoint that run returned. The Ref fields are mutable holders, so any other holder of the same
 * objects sees and changes the same fallback index, advertise time, invite and last logged
 * sources.
 */
package io.github.lantevik.cardeck

import android.net.Network
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.net.CarPlayCtrlInvite
import io.github.lantevik.cardeck.net.CarPlayHotspotJoin
import io.github.lantevik.cardeck.net.CarPlayServiceBrowser
import io.github.lantevik.cardeck.net.EndpointHosts
import kotlin.jvm.internal.Ref

/** Returns the matched invite only while the attempt and its network are still valid and the invite's host and port match the current endpoint. */
internal class AirPlayInviteMatcher(
    private val round: CarPlayOutput.Attempt.Round,
    private val attempt: CarPlayOutput.Attempt,
    private val offer: CarPlayHotspotJoin.Offer<CarPlayOutput.Attempt.Round>,
    private val network: Network,
    private val nextAdvertise: Ref.LongRef,
    private val credentials: Iap2SenderSession.WifiConfiguration,
    private val discovery: CarPlayServiceBrowser,
    private val fallbackIndex: Ref.IntRef,
    private val retainedRequest: Boolean,
    private val matchingInvite: Ref.ObjectRef<CarPlayCtrlInvite?>,
    private val requireIdentity: Boolean,
    private val previousSources: Ref.ObjectRef<String?>,
) : (String, Int) -> CarPlayCtrlInvite? {
    override fun invoke(host: String, port: Int): CarPlayCtrlInvite? {
        // With no known access point recorded, the check passes. Otherwise both the network and
        // the access point seen on it must equal the recorded pair.
        val accessPointStable = round.knownAccessPoint?.let { known ->
            network == known.first &&
                offer.network.accessPoint(network) == known.second
        } ?: true
        // If any of these checks fails, the method returns null before the candidate run, so no
        // advertising or discovery work is done.
        if (attempt.cancelled || attempt.lostNetwork || !accessPointStable ||
            !attempt.sameSelectedCar() || !offer.network.available(network) ||
            (attempt.recovery != null && !attempt.targetPaired())
        ) return null

        // matchingInvite is read only after this call, so the result reflects whatever the call
        // left in it.
        val current = CarPlayOutput.Attempt.runCandidates(
            offer, network, nextAdvertise, attempt, credentials, round,
            discovery, fallbackIndex, retainedRequest, matchingInvite,
            requireIdentity, previousSources, refresh = false,
            alignRetry = true,
        )
        return matchingInvite.element?.takeIf {
            // Both hosts go through EndpointHosts.stripScope before comparing, so the invite's
            // peer host is compared in the same form as the given host.
            val endpointMatches = current.airPlayPort == port &&
                EndpointHosts.stripScope(
                    it.peer.hostAddress.orEmpty(),
                ) == EndpointHosts.stripScope(host)
            // The host must also be one of the endpoint's current addresses, not just the invite's
            // peer.
            val hostListed = current.ipAddresses.any { address ->
                EndpointHosts.stripScope(address) == EndpointHosts.stripScope(host)
            }
            // Both checks must pass; otherwise takeIf yields null even though matchingInvite still
            // holds the invite.
            endpointMatches && hostListed
        }
    }
}
