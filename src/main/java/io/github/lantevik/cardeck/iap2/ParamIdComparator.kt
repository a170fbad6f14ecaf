/*
 * Orders Params by ascending ID; any element that is not a Param throws ClassCastException.
 */
package io.github.lantevik.cardeck.iap2

class ParamIdComparator<T> : Comparator<T> {

	override fun compare(
		a: T,
		b: T
	): Int =
		compareValues((a as Iap2Csm.Param).id, (b as Iap2Csm.Param).id)
}
