/*
 * Coordinates handing Wi-Fi hotspot credentials from successive rounds to one joining thread.
 * offer() stores or swaps the single current Offer under the object lock, and the first accepted
 * offer releases awaitCredentials(). join() loops: it reads the current offer, connects through
 * its CarPlayNetwork, and returns only if that offer is still current afterwards; otherwise it
 * retries with the newer one. recoveryOffer() exposes the current offer for reconnection, and
 * close() ends everything and wakes all waiters.
 */
package io.github.lantevik.cardeck.net

import android.net.Network
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * One CarPlay hotspot request at a time.  A newer round may replace the current
 * offer only while the previous round's link is down; the same round may only
 * complete its existing credentials.
 */
internal class CarPlayHotspotJoin<R : CarPlayHotspotJoin.Link>(
    private val recovering: Boolean = false
) {
    /**
     * A round, ordered by number; join() prefers retainedLink, then knownAccessPoint, over a fresh
     * join.
     */
    interface Link {
        val number: Long
        val linkAlive: Boolean
        val network: CarPlayNetwork
        val knownAccessPoint: Pair<Network, CarPlayNetwork.AccessPoint>? get() = null
        val retainedLink: CarPlayNetwork.VerifiedLink? get() = null
    }

    class Offer<R : Link>(round: R, val wifi: Iap2SenderSession.WifiConfiguration) {
        val network: CarPlayNetwork = round.network
        @Volatile var round: R = round
            internal set
        /**
         * Counted down when this offer is superseded or closed, cutting short join()'s wait for a
         * replacement.
         */
        internal val replaced = CountDownLatch(1)
    }

    @Volatile var current: Offer<R>? = null
        private set
    /**
     * Once true, offer() refuses everything and join() returns null; guarded by the object lock.
     */
    private var finished = false
    /**
     * Released by the first accepted offer or by close(), so awaitCredentials() never outlives
     * close().
     */
    private val first = CountDownLatch(1)

    @Synchronized fun offer(
        round: R,
        wifi: Iap2SenderSession.WifiConfiguration
    ): Boolean {
        if (finished || wifi.ssid.isBlank()) return false
        val old = current
        when {
            // Same round: only credentials that complete the existing ones are accepted, and never
            // while recovering.
            old != null && old.round === round -> {
                if (recovering || !wifi.completes(old.wifi)) return false
            }
            old != null -> {
                if (recovering) return false
                // A different round must have a strictly higher number, and the old link must be
                // down.
                if (round.number <= old.round.number || old.round.linkAlive) return false
                if (!wifi.canRequest) return false
                val sameCredentials = old.wifi.ssid == wifi.ssid &&
                    old.wifi.requestSecurityType == wifi.requestSecurityType &&
                    old.wifi.passphrase == wifi.passphrase
                if (sameCredentials) {
                    // Unchanged credentials: hand the pending join over to the newer round.
                    if (!old.network.acceptingOffers) return false
                    // The Offer object stays, so its network and replaced latch carry over and
                    // join() still sees it as current.
                    old.round = round
                    return true
                }
                // New credentials need the old network's pending join retired first; if it is past
                // that point, the offer is refused.
                if (!old.network.retireIfPending()) return false
            }
        }
        current = Offer(round, wifi)
        // Wakes a join() parked on the old offer so it loops to the new one.
        old?.replaced?.countDown()
        first.countDown()
        return true
    }

    fun awaitCredentials(timeout: Long, unit: TimeUnit = TimeUnit.SECONDS): Boolean =
        first.await(timeout, unit)

    /**
     * Returns the current offer for reconnection only when the end reason is
     * backed by evidence from the Wi-Fi adapter and the offer is still current.
     */
    fun recoveryOffer(
        endReason: String?,
        sameCar: Boolean,
        lossDeadlineNanos: Long,
        verifiedRecovery: Boolean = false
    ): Offer<R>? {
        // Parsed as (recovering && !verifiedRecovery) || !sameCar.
        if (recovering && !verifiedRecovery || !sameCar) return null
        val offer = current ?: return null
        if (!offer.wifi.canRequest) return null
        val network = offer.network
        // Only these end reasons count; any other reason, or null, yields no offer.
        val adapterEvidence = when (endReason) {
            "wifi_lost" -> network.lostAssociation
            "control_eof", "control_read_io" -> network.lostBy(lossDeadlineNanos)
            else -> false
        }
        // Rechecks current after the adapter queries so a concurrently replaced offer is not
        // returned.
        return offer.takeIf { adapterEvidence && current === it }
    }

    fun join(
        timeoutMs: Long = 120_000L,
        onSubmitted: (Iap2SenderSession.WifiConfiguration) -> Unit = {},
        onJoining: (Iap2SenderSession.WifiConfiguration) -> Unit
    ): Pair<Offer<R>, Network>? {
        val timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        // One deadline covers all retries and the replacement waits.
        val deadline = System.nanoTime() + timeoutNanos
        while (true) {
            val offer = synchronized(this) {
                // Recheck the deadline on every iteration.
                if (deadline - System.nanoTime() <= 0L) finished = true
                if (finished) return null
                current
            } ?: return null
            onJoining(offer.wifi)
            val known = offer.round.knownAccessPoint
            val retained = offer.round.retainedLink
            val network =
                if (retained != null) {
                    offer.network.reuseRetained(retained, offer.wifi.ssid)
                } else if (known != null) {
                    offer.network.reuseVerified(known.first, known.second)
                } else {
                    offer.network.join(
                        offer.wifi,
                        deadline,
                        recovering
                    ) { if (current === offer) onSubmitted(offer.wifi) }
                }
            // Give a replacement offer up to eight seconds to arrive before
            // settling on this one.
            if (network == null && offer.wifi.needsPassphrase && !recovering) {
                // If 3 s remain, the wait is 3 s, not 8; a negative remainder returns at once.
                offer.replaced.await(
                    minOf(TimeUnit.SECONDS.toNanos(8), deadline - System.nanoTime()),
                    TimeUnit.NANOSECONDS
                )
            }
            synchronized(this) {
                if (finished) return null
                // A superseded offer's result is dropped and the loop retries with the newer
                // offer.
                if (current === offer) {
                    finished = true
                    return network?.let { offer to it }
                }
            }
        }
    }

    @Synchronized fun close(keep: CarPlayNetwork? = null, reason: String = "session_end") {
        finished = true
        current?.replaced?.countDown()
        // The network passed as keep stays open, so a caller can carry it past the session.
        current?.network?.takeIf { it !== keep }?.close(reason)
        current = null
        first.countDown()
    }
}

/**
 * Matches C0/C1 controls, line and paragraph separators, and bidi embedding, override and isolate
 * controls.
 */
private val unsafeSsidChars =
    Regex("[\\p{Cc}\\u2028\\u2029\\u202A-\\u202E\\u2066-\\u2069]")

/** Builds the join instruction, replacing control and bidi characters in the SSID. */
fun hotspotInstruction(ssid: String): String =
    "已向系统申请连接车机热点「${ssid.replace(unsafeSsidChars, "\uFFFD")}」。" +
        "如手机弹出 WLAN 连接请求，请点「连接」。"
