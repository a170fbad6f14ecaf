/*
 * Turns a features TXT value into one 64-bit mask and tests single bits of it; parse produces the
 * mask that supportsPairing checks.
 */
package io.github.lantevik.cardeck.net

/** Decodes AirPlay `features` values. */
object AirPlayFeatures {
    /** Screen mirroring/streaming (`features` bit 7). */
    const val SCREEN = 1L shl 7

    /** CarPlay control-channel handshake (`features` bit 37). */
    const val CARPLAY_CONTROL = 1L shl 37

    /** HomeKit pairing and encryption (`features` bit 38). */
    const val HK_PAIRING_AND_ENCRYPT = 1L shl 38

    /**
     * Parses a `features` value given as one hex word, or as two comma-separated
     * hex words with the low word first. Returns null if malformed.
     */
    fun parse(txt: String?): Long? {
        val raw = txt?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // Blank pieces are dropped, so a trailing comma is tolerated.
        val parts = raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.isEmpty() || parts.size > 2) return null
        val low = parseHex(parts[0]) ?: return null
        // For example, "0x1,0x2" gives low 1 and high 2, combined as 0x2_00000001; a second word
        // that fails to parse rejects the whole value.
        val high = if (parts.size == 2) parseHex(parts[1]) ?: return null else 0L
        // toLongOrNull accepts a leading minus sign, so words like "-1" are rejected here.
        if (low < 0L || high < 0L) return null
        return (high shl 32) or low
    }

    /** Whether the HomeKit pairing bit is set; null when [features] is null. */
    fun supportsPairing(features: Long?): Boolean? =
        features?.and(HK_PAIRING_AND_ENCRYPT)?.let { it != 0L }

    private fun parseHex(value: String): Long? {
        val clean = value.removePrefix("0x").removePrefix("0X")
        if (clean.isEmpty()) return null
        return clean.toLongOrNull(16)
    }
}
