/*
 * Formats a parameter byte as two lowercase hex digits, unsigned, e.g. 16 gives 10.
 */
package io.github.lantevik.cardeck.airplay

internal object CsmParamByteHex : (Byte) -> CharSequence {

        override fun invoke(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xFF)
}
