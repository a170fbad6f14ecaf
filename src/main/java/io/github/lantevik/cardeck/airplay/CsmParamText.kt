/*
 * Renders a Param as id=hex, for example id 3 with bytes 1 and 255 gives 3=01ff.
 */
package io.github.lantevik.cardeck.airplay

import io.github.lantevik.cardeck.iap2.Iap2Csm

internal object CsmParamText : (Iap2Csm.Param) -> CharSequence {

        override fun invoke(p: Iap2Csm.Param): CharSequence =
            p.id.toString() + "=" + p.value.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}
