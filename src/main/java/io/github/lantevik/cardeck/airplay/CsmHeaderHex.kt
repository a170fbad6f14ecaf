/*
 * Formats an id as 0x and four or more lowercase hex digits, e.g. 0x0040.
 */
package io.github.lantevik.cardeck.airplay

internal object CsmHeaderHex : (Int) -> CharSequence {

        override fun invoke(id: Int): CharSequence = "0x%04x".format(id)
}
