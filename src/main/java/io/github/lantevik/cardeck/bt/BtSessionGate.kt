/*
 * Holds the rules for when the app may dial the head unit, accept a connected socket, or release
 * the car's audio profiles before the first control link. Mutating methods are synchronized on the
 * instance, and the volatile flags can be read without locking. Disconnect events and ended
 * inbound links push nextDialAt 3000 ms ahead, which blocks dialing and audio release until then.
 */
package io.github.lantevik.cardeck.bt

import android.os.SystemClock

class BtSessionGate(private val nowMillis: () -> Long = SystemClock::elapsedRealtime) {
    internal val bond = SelectedCarBond()
    /**
     * Profiles this gate successfully asked to release; later disconnects of these profiles are
     * treated as self-caused.
     */
    private val requestedProfiles = mutableSetOf<Int>()

    @Volatile internal var lastDial = "not_started"
    @Volatile var controlLinkSeen = false
        private set
    @Volatile var sessionActive = false
    @Volatile internal var aclConnected: Boolean? = null
    /**
     * Incremented on every classic, profile-less disconnect, so a fallback connect that captured
     * an older value is rejected.
     */
    @Volatile internal var classicEpoch = 0L
        private set
    private var preserveAudio = false
    private var inboundActive = false
    private var nextDialAt = 0L

    @Synchronized
    fun targetDisconnecting(profile: Int? = null): Boolean {
        if (profile == null) classicEpoch++
        if (profile != null && profile in requestedProfiles) return false
        // Only the first disconnect that turns on preserveAudio returns true, and nothing here
        // ever clears it.
        val first = !preserveAudio
        preserveAudio = true
        // Example: at time 10000 with nextDialAt 11000, nextDialAt becomes 13000.
        nextDialAt = maxOf(nextDialAt, nowMillis() + 3000)
        return first
    }

    @Synchronized
    internal fun acceptOutbound(fallbackEpoch: Long?): Boolean {
        if (!canUseConnectedSocket()) return false
        // A fallback is refused if a control link was already seen, a classic disconnect happened
        // since its epoch was taken, or ACL is known down; a null aclConnected does not block it.
        if (fallbackEpoch != null && (controlLinkSeen || classicEpoch != fallbackEpoch ||
                aclConnected == false)) return false
        controlLinkSeen = true
        return true
    }

    @Synchronized
    fun inboundConnected() {
        controlLinkSeen = true
        inboundActive = true
    }

    @Synchronized
    fun inboundEnded() {
        inboundActive = false
        nextDialAt = nowMillis() + 3000
    }

    @Synchronized
    fun canUseConnectedSocket(): Boolean = !sessionActive && !inboundActive

    @Synchronized
    fun canDial(): Boolean = canUseConnectedSocket() && nowMillis() >= nextDialAt

    @Synchronized
    fun canReleaseAudio(): Boolean = !controlLinkSeen && !preserveAudio && canDial()

    @Synchronized
    fun releaseBeforeFirstLink(profile: Int, request: () -> Boolean): Boolean {
        if (!canReleaseAudio() || profile in requestedProfiles) return false
        // The result is true once a release was attempted, even if request failed; only a
        // successful request records the profile, so a failed one can be tried again.
        if (request()) requestedProfiles += profile
        return true
    }
}
