/*
 * Holds one received control invite and decides whether its peer may be used as an endpoint host.
 * Freshness and link are checked first, then identity is matched.
 */
package io.github.lantevik.cardeck.net

import java.net.InetAddress

/**
 * An incoming CarPlay control invite: the local and peer addresses, the receiver id
 * it carried and the time it was received.
 */
data class CarPlayCtrlInvite(
    val local: InetAddress,
    val peer: InetAddress,
    val receiverId: String?,
    val receivedAt: Long,
) {
    /**
     * Returns the peer host if the invite is fresh, on-link and matches the expected
     * receiver id, the Bluetooth id or a known host; null otherwise.
     */
    fun candidate(
        now: Long,
        expectedId: String?,
        knownHosts: List<String>,
        onLink: Boolean,
        bluetoothId: String? = null,
        maxAgeMs: Long = 30_000L,
    ): String? {
        val host = peer.hostAddress ?: return null
        // Age must be 0 to maxAgeMs inclusive: with receivedAt 1000, now 31000 passes and 31001
        // fails; a future timestamp is rejected.
        if (now - receivedAt !in 0..maxAgeMs) return null
        if (!onLink || local == peer || !EndpointHosts.hasUsable(listOf(host))) return null
        val expected = expectedId?.takeIf { it.isNotBlank() }
        val advertised = receiverId?.takeIf { it.isNotBlank() }
        // When both ids are present the result rests on them alone, and known hosts are not
        // consulted.
        if (expected != null && advertised != null) {
            return host.takeIf { expected.equals(advertised, ignoreCase = true) }
        }
        if (expected == null && advertised != null && advertised.equals(bluetoothId, ignoreCase = true)) {
            return host
        }
        // Reached when either id is missing and the Bluetooth rule did not apply; known hosts are
        // compared with scopes stripped and case ignored.
        return host.takeIf { invited ->
            knownHosts.any { EndpointHosts.stripScope(it).equals(EndpointHosts.stripScope(invited), ignoreCase = true) }
        }
    }
}
