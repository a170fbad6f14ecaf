/*
 * Formats an ID as lowercase hex with at least four digits, giving the same output as
 * HexIdFormatter.
 */
package io.github.lantevik.cardeck.iap2

internal object HexIdFormatterAlt : (Int) -> CharSequence {

	override fun invoke(id: Int): CharSequence =
		"0x%04x".format(id)
}
