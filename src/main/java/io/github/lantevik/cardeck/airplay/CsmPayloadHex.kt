/*
 * Turns each payload byte into two lowercase hex digits, masking negatives, e.g. 255.
 */
package io.github.lantevik.cardeck.airplay

internal object CsmPayloadHex : (Byte) -> CharSequence {

        override fun invoke(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xFF)
}
