/*
 * Negotiates an audio stream early with the AirPlay client for a given format and traces each step
 * on the attempt. If setup throws an IOException or an IllegalArgumentException, the error is
 * traced by exception class and the stream comes back null. The caller then sees the same result
 * as a setup that returned no stream. Order statuses from setup go to AttemptRememberOrderStatus,
 * so only ADAPTIVE profiles keep them.
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.airplay.AirPlayClient
import io.github.lantevik.cardeck.audio.CarPlayAudioFormat
import io.github.lantevik.cardeck.audio.CarPlayAudioStream

import java.io.IOException

internal class AttemptEarlyAudio(
    private val attempt: CarPlayOutput.Attempt,
    private val airPlay: AirPlayClient,
    private val sessionKey: ByteArray?,
) : (CarPlayAudioFormat) -> CarPlayAudioStream? {
    override fun invoke(format: CarPlayAudioFormat): CarPlayAudioStream? {
        // Traced before setup with the media order and format key, so a later failure trace
        // follows the format that was attempted.
        attempt.trace(
            "AIRPLAY: \u63d0\u524d\u534f\u5546\u97f3\u9891 order=" + attempt.profile.media +
                " format=${format.preferenceKey}",
        )
        return try {
            // Requires a non-null session key; checkNotNull throws IllegalStateException
            // otherwise, and that exception is not among those caught below.
            checkNotNull(sessionKey).let { key ->
                airPlay.setupAudio(
                    format,
                    key,
                    AttemptRememberOrderStatus(attempt),
                )
            }.also { stream ->
                attempt.trace(
                    "AIRPLAY: \u97f3\u9891\u9884\u534f\u5546 ready=" + (stream != null),
                )
            }
        } catch (error: IOException) {
            // Only the exception class is traced, not its message.
            attempt.trace(
                "AIRPLAY: \u63d0\u524d\u534f\u5546\u97f3\u9891\u5931\u8d25 " + error.javaClass.simpleName,
            )
            // Null here means the same to the caller as setup returning no stream.
            null
        } catch (error: IllegalArgumentException) {
            attempt.trace(
                "AIRPLAY: \u63d0\u524d\u534f\u5546\u97f3\u9891\u7684\u5e94\u7b54\u65e0\u6548 " +
                    error.javaClass.simpleName,
            )
            null
        }
    }
}
