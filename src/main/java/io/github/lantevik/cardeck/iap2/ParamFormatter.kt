/*
 * Renders a Param as "#id(nB)": its ID, then its value size in bytes.
 */
package io.github.lantevik.cardeck.iap2

internal object ParamFormatter : (Iap2Csm.Param) -> CharSequence {

	override fun invoke(param: Iap2Csm.Param): CharSequence =
		"#${param.id}(${param.value.size}B)"
}
