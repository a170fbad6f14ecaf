/*
 * Formats an int as 0x followed by at least four hex digits, so 26 gives 0x001a.
 */
package io.github.lantevik.cardeck.airplay

internal object ControlIntHex : (Int) -> CharSequence {

        override fun invoke(b: Int): CharSequence = "0x%04x".format(b)
}
