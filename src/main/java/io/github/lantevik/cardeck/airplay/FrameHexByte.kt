/*
 * Renders a byte as two lowercase hex digits, unsigned, e.g. -2 gives fe.
 */
package io.github.lantevik.cardeck.airplay

internal object FrameHexByte : (Byte) -> CharSequence {

        override fun invoke(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xFF)
}
