/*
 * Formats a type byte as unsigned two-digit lowercase hex, so -128 gives 80.
 */
package io.github.lantevik.cardeck.airplay

internal object CsmTypeHex : (Byte) -> CharSequence {

        override fun invoke(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xFF)
}
