/*
 * Formats a flag byte as two unsigned lowercase hex digits, so 1 gives 01.
 */
package io.github.lantevik.cardeck.airplay

internal object CsmFlagHex : (Byte) -> CharSequence {

        override fun invoke(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xFF)
}
