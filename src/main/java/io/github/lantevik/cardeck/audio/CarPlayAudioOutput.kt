/*
 * Marks a UDP socket's audio traffic with DSCP 46 and returns a diagnostic string with the value
 * read back, or the error name if setting it failed.
 */
package io.github.lantevik.cardeck.audio

import java.net.DatagramSocket

private const val AUDIO_DSCP_EF = 46

internal fun DatagramSocket.requestAudioPriority(): String {
    val requested = "dscpRequested=$AUDIO_DSCP_EF"
    return try {
        // DSCP occupies the upper six bits of the traffic class
        @Suppress("DEPRECATION")
        trafficClass = AUDIO_DSCP_EF shl 2
        val readback = @Suppress("DEPRECATION") trafficClass
        "$requested dscpReadback=${readback ushr 2}"
    } catch (error: Exception) {
        "$requested dscpReadback=unavailable dscpError=${error.javaClass.simpleName}"
    }
}
