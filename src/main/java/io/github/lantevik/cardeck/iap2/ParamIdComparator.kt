/*
 * Orders Params by ascending ID.
 */
package io.github.lantevik.cardeck.iap2

class ParamIdComparator : Comparator<Iap2Csm.Param> {

	override fun compare(
		a: Iap2Csm.Param,
		b: Iap2Csm.Param
	): Int =
		compareValues(a.id, b.id)
}
