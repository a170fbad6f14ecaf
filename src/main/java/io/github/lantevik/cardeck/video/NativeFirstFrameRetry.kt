/*
 * Holds at most one pending retry per source, and only for the profiles accepted by forSource. arm
 * records a target address with a 65-second window when a session closed for a retryable reason
 * after a record was accepted but before any native frame was taken. take consumes the retry once
 * that address is selected again and a key frame is available. waiting is true while a retry is
 * armed.
 */
package io.github.lantevik.cardeck.video

import dev.carmode.carplusprobe.SourceProfile

internal class NativeFirstFrameRetry private constructor(source: SourceProfile) {
    val logStage: String = "${source.name}_CARPLAY_VIDEO_RETRY"
    private var address: String? = null
    private var deadline = 0L

    val waiting: Boolean
        get() = address != null

    fun arm(
        target: String,
        now: Long,
        lastSuccess: String,
        nativeFrameTaken: Boolean,
        endReason: String?,
        videoTimeout: Boolean,
    ): Boolean {
        if (lastSuccess != "record_accepted" || nativeFrameTaken) return false
        val retryableClose = endReason == "control_read_io" || endReason == "control_eof" ||
            (endReason == "stage_failed" && videoTimeout)
        if (!retryableClose) return false
        address = target
        // The now passed to take must come from the same clock as this one.
        deadline = now + 65_000L
        return true
    }

    fun take(now: Long, selectedAddress: String?, hasKeyFrame: Boolean): Boolean {
        val target = address ?: return false
        // An expired window, a null selection or a different address (compared ignoring case)
        // discards the retry.
        if (now > deadline || !target.equals(selectedAddress, ignoreCase = true)) {
            address = null
            return false
        }
        // Without a key frame the retry stays armed, so a later call can still succeed.
        if (!hasKeyFrame) return false
        address = null
        return true
    }

    companion object {
        fun forSource(source: SourceProfile): NativeFirstFrameRetry? = when (source) {
            SourceProfile.VIVO, SourceProfile.SAMSUNG -> NativeFirstFrameRetry(source)
            else -> null
        }
    }
}
