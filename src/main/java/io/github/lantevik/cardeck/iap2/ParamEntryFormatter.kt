/*
 * Renders a map entry as "#id(nB)", using the entry's key as the id and n as the value's byte
 * count.
 */
package io.github.lantevik.cardeck.iap2

internal object ParamEntryFormatter : (Map.Entry<Int, Iap2Csm.Param>) -> CharSequence {

	override fun invoke(entry: Map.Entry<Int, Iap2Csm.Param>): CharSequence {
		val (id, param) = entry
		return "#$id(${param.value.size}B)"
	}
}
