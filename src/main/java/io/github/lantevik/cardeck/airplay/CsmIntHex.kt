/*
 * Formats an int as 0x with zero-padding to four hex digits, e.g. 4660 gives 0x1234.
 */
package io.github.lantevik.cardeck.airplay

internal object CsmIntHex : (Int) -> CharSequence {

        override fun invoke(id: Int): CharSequence = "0x%04x".format(id)
}
