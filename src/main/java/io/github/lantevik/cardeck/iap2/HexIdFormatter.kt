/*
 * Formats an ID as lowercase hex with at least four digits, for example 0x1d00.
 */
package io.github.lantevik.cardeck.iap2

internal object HexIdFormatter : (Int) -> CharSequence {

	override fun invoke(id: Int): CharSequence =
		"0x%04x".format(id)
}
