/*
 * The sender's clock as the receiver sees it. ntpFromNanos turns System.nanoTime() into the 8-byte
 * NTP form that the audio sync packets, the video headers and the timing replies share. The server
 * answers the receiver's NTP-style timing requests (type 0xD2) on a UDP port, bound to the car's
 * network when one is given, with 0xD3 replies carrying the request's transmit time as origin and
 * this clock's receive and transmit times; AirPlayClient announces its port and closes it.
 */
package io.github.lantevik.cardeck.airplay

import android.net.Network
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

class TimingServer(network: Network? = null) : Closeable {
    private val socket = DatagramSocket().also { network?.bindSocket(it) }

    val port: Int get() = socket.localPort

    init {
        Thread(::serve, "airplay-timing").apply {
            isDaemon = true
            start()
        }
    }

    private fun serve() {
        val request = ByteArray(128)
        while (true) {
            val packet = DatagramPacket(request, request.size)
            try {
                socket.receive(packet)
            } catch (_: IOException) {
                // close() ends the receive; so does any other socket failure.
                return
            }
            val received = ntpFromNanos(System.nanoTime())
            // Only whole timing requests are answered; the marker bit may be set or not.
            if (packet.length < 32 || request[1].toInt() and 0x7F != 0x52) continue
            val reply = ByteBuffer.allocate(32)
                .put(0x80.toByte())
                .put(0xD3.toByte())
                .put(request, 2, 2)
                .putInt(0)
                .put(request, 24, 8)
                .put(received)
                .put(ntpFromNanos(System.nanoTime()))
                .array()
            runCatching { socket.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
        }
    }

    override fun close() = socket.close()

    companion object {
        /** Whole seconds in the high 32 bits, the fraction of a second in the low 32, big-endian. */
        fun ntpFromNanos(nanos: Long): ByteArray = ByteBuffer.allocate(8)
            .putLong((TimeUnit.NANOSECONDS.toSeconds(nanos) shl 32) or (((nanos % 1_000_000_000L) shl 32) / 1_000_000_000L))
            .array()
    }
}
