/*
 * Holds a peer address reachable from one local IPv4 address, optionally over a given Android
 * network, and checks it with a short TCP connect.
 */
package dev.carmode.carplusprobe

import android.net.Network
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket

data class EasyConnEndpoint(
    val network: Network?,
    val local: Inet4Address,
    val peer: InetSocketAddress,
) {
    // Opens a short TCP connection from the local address to the peer; false on any I/O failure.
    fun reachable(): Boolean = try {
        Socket().use { socket ->
            network?.bindSocket(socket)
            // Port 0 lets the system pick the source port, while the bind fixes the source
            // address.
            socket.bind(InetSocketAddress(local, 0))
            socket.connect(peer, 450)
        }
        true
    } catch (_: IOException) {
        false
    }
}
