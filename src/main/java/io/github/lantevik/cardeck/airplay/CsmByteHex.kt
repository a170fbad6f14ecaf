/*
 * Formats a byte as two lowercase hex digits after masking to 0–255.
 */
package io.github.lantevik.cardeck.airplay

internal object CsmByteHex : (Byte) -> CharSequence {

        override fun invoke(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xFF)
}
