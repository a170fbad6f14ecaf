/*
 * Splits one encoder output buffer into H.264 NAL units and turns them into a NativeFrame. The
 * latest SPS and PPS are kept across calls, so configuration buffers can arrive before the picture
 * buffers that need them. A new SPS is checked against the requested size once. read returns null
 * until an SPS, a PPS and at least one coded slice are all available.
 */
package io.github.lantevik.cardeck.video

import dev.carmode.carplusprobe.AvcStream
import java.io.IOException

internal class EncodedAvc(private val expectedWidth: Int, private val expectedHeight: Int) {
    private var dimensions: IntArray? = null
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null

    @Throws(IOException::class)
    fun read(bytes: ByteArray, config: Boolean): NativeFrame? {
        val nals = AvcNalUnits.encoderNals(bytes, config)
        val picture = ArrayList<ByteArray>()
        var hasVcl = false
        var isIdr = false
        for (nal in nals) {
            when (val type = AvcNalUnits.type(nal)) {
                // SPS
                7 -> {
                    // Only an SPS whose bytes differ from the stored one is parsed, so repeated
                    // identical SPS units skip the size check.
                    if (sps?.contentEquals(nal) != true) {
                        val size = AvcStream.dimensions(nal)
                        // On a mismatch the exception leaves the previous sps and dimensions
                        // untouched.
                        if (size[0] != expectedWidth || size[1] != expectedHeight)
                            throw IOException("Encoder SPS ${size[0]}x${size[1]} differs from requested ${expectedWidth}x$expectedHeight")
                        sps = nal
                        dimensions = size
                    }
                }
                // PPS
                8 -> pps = nal
                else -> {
                    // Types 1..5 are coded slices; 5 is an IDR slice.
                    if (type in 1..5) hasVcl = true
                    if (type == 5) isIdr = true
                    // Any other non-parameter unit stays in the access unit alongside the slices.
                    picture += nal
                }
            }
        }
        val size = dimensions ?: return null
        val currentSps = sps ?: return null
        val currentPps = pps ?: return null
        // A buffer holding only parameter sets yields null even once the configuration is
        // complete.
        if (!hasVcl) return null
        return NativeFrame(AvcNalUnits.annexB(picture), currentSps, currentPps, size[0], size[1], isIdr)
    }
}
