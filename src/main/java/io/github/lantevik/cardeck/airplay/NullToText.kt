/*
 * Renders a nullable string for text output, writing the literal word null when it is absent.
 */
package io.github.lantevik.cardeck.airplay

internal object NullToText : (String?) -> String {

        override fun invoke(it: String?): String = it ?: "null"
}
