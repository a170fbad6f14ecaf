/*
 * Holds one Annex B access unit with the SPS, PPS and size it was encoded with, and whether it is
 * an IDR.
 */
package io.github.lantevik.cardeck.video

internal data class NativeFrame(
    val accessUnit: ByteArray,
    val sps: ByteArray,
    val pps: ByteArray,
    val width: Int,
    val height: Int,
    val key: Boolean,
) {
    fun sameFormat(other: NativeFrame): Boolean =
        width == other.width && height == other.height && sps.contentEquals(other.sps) && pps.contentEquals(other.pps)
}
