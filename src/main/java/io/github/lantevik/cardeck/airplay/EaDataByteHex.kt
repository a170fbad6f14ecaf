/*
 * Formats one byte as two lowercase hex digits, unsigned, so -1 gives ff.
 */
package io.github.lantevik.cardeck.airplay

internal object EaDataByteHex : (Byte) -> CharSequence {

        override fun invoke(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xFF)
}
