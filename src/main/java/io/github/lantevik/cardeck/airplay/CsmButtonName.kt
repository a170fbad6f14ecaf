/*
 * Converts an int code to its display name by delegating to HidNavigation.nameOf.
 */
package io.github.lantevik.cardeck.airplay

import io.github.lantevik.cardeck.input.HidNavigation

internal object CsmButtonName : (Int) -> CharSequence {

        override fun invoke(b: Int): CharSequence = HidNavigation.nameOf(b)
}
