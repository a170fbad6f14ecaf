package io.github.lantevik.cardeck.net

import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import java.net.Socket

/**
 * Turns on TCP keepalive with short timings and a user timeout, so a silent peer is
 * detected within seconds instead of hours.
 */
internal object TcpLiveness {

    /** Probe after 10 s idle, every 3 s, 3 probes; unacknowledged data aborts after 20 s. */
    private const val USER_TIMEOUT_MILLIS = 20_000
    private const val KEEP_IDLE_SECONDS = 10
    private const val KEEP_INTERVAL_SECONDS = 3
    private const val KEEP_COUNT = 3

    // Linux TCP socket option numbers
    private const val TCP_KEEPIDLE = 4
    private const val TCP_KEEPINTVL = 5
    private const val TCP_KEEPCNT = 6

    fun configure(socket: Socket, label: String, log: (String) -> Unit) {
        runCatching { socket.keepAlive = true }
        try {
            ParcelFileDescriptor.fromSocket(socket).use { pfd ->
                val fd = pfd.fileDescriptor
                Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPIDLE, KEEP_IDLE_SECONDS)
                Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPINTVL, KEEP_INTERVAL_SECONDS)
                Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPCNT, KEEP_COUNT)
                Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, OsConstants.TCP_USER_TIMEOUT, USER_TIMEOUT_MILLIS)
            }
            log("TCP: $label keepalive 已启用（idle=${KEEP_IDLE_SECONDS}s interval=${KEEP_INTERVAL_SECONDS}s count=$KEEP_COUNT userTimeout=${USER_TIMEOUT_MILLIS}ms）")
        } catch (e: Exception) {
            log("TCP: $label${e.javaClass.simpleName}: ${e.message}")
        }
    }
}
