/*
 * Byte formatter that masks to unsigned, giving two lowercase hex digits, e.g. 10 gives 0a.
 */
package io.github.lantevik.cardeck.airplay

internal object FrameByteHex : (Byte) -> CharSequence {

    override fun invoke(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xFF)
}
