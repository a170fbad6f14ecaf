/*
 * Reads a loosely typed info map that describes displays and HID devices, picks one display, and
 * finds the input devices bound to it. The companion's select walks the "displays" list. Shared
 * helpers turn each entry's UUID, pixel geometry and type into normal values, accepting several
 * key spellings and numbers given as numeric strings. Select then ranks the candidates. The
 * announcement it returns holds the original list index, the UUID and the geometry, and inputIds
 * checks each "hidDevices" entry against that UUID through ownsHid.
 */
package io.github.lantevik.cardeck.video

data class DisplayAnnouncement(
    val index: Int,
    val uuid: String?,
    val geometry: CarPlayDisplay?,
) {
    /**
     * A HID with no displayUUID key belongs to every display. A HID whose key is unreadable, or an
     * announcement without a UUID, matches nothing.
     */
    fun ownsHid(hid: Map<*, *>): Boolean {
        if (!hid.containsKey("displayUUID")) return true
        val bound = uuidText(hid["displayUUID"]) ?: return false
        val selected = uuid ?: return false
        if (selected.equals(bound, ignoreCase = true)) return true
        // Accept the same UUID written once without and once with dashes.
        val compact = Regex("[0-9a-fA-F]{32}")
        val canonical = Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")
        return (compact.matches(bound) && canonical.matches(selected) ||
            canonical.matches(bound) && compact.matches(selected)) &&
            bound.replace("-", "").equals(selected.replace("-", ""), true)
    }

    /**
     * Only the first 32 raw entries are looked at, before non-map entries are dropped. Ids are
     * non-blank strings of up to 128 characters, or non-negative Longs with Int widened, so "5"
     * and 5 stay distinct after distinct().
     */
    fun inputIds(info: Map<*, *>?): List<Any> {
        val hids = info?.get("hidDevices") as? List<*> ?: return emptyList()
        return hids.take(32).filterIsInstance<Map<*, *>>()
            .filter { ownsHid(it) }.mapNotNull { hid ->
                when (val raw = hid["uuid"]) {
                    is String -> raw.takeIf { it.isNotBlank() && it.length <= 128 }
                    is Long -> raw.takeIf { it >= 0L }
                    is Int -> raw.toLong().takeIf { it >= 0L }
                    else -> null
                }
            }
            .distinct()
    }

    companion object {
        fun select(info: Map<*, *>?, strictType: Boolean = false): DisplayAnnouncement? {
            val values = info?.get("displays") as? List<*> ?: return null
            val candidates = values.mapIndexedNotNull { index, raw ->
                val display = raw as? Map<*, *> ?: return@mapIndexedNotNull null
                val uuid = uuidText(display["uuid"] ?: display["UUID"] ?:
                    display["displayUUID"])
                val geometry = geometry(display)
                val type = integer(display["type"], 0..255)
                // In strict mode, a type key that is present but invalid, such as 300 or 1.5,
                // rejects the display instead of counting it as untyped.
                if (strictType && display.containsKey("type") && type == null) {
                    null
                } else if (geometry == null && uuid == null && type == null) {
                    null
                } else {
                    DisplayAnnouncement(index, uuid, geometry) to type
                }
            }
            // Strict mode needs a UUID and geometry of at least 2x2. If no candidate passes, it
            // returns null and does not fall through to the ranking below.
            if (strictType) {
                // Prefer display type 110, then type 0, then untyped displays.
                return listOf(110, 0, null).firstNotNullOfOrNull { wanted ->
                    candidates.firstOrNull { pair ->
                        pair.second == wanted && pair.first.uuid != null &&
                            pair.first.geometry?.width.let { w -> w != null && w >= 2 } &&
                            pair.first.geometry?.height.let { h -> h != null && h >= 2 }
                    }?.first
                }
            }
            // When no candidate has a type, the first one with geometry wins, then the first
            // candidate at all.
            if (candidates.all { it.second == null }) {
                return candidates.firstOrNull { it.first.geometry != null }?.first ?:
                    candidates.firstOrNull()?.first
            }
            // The lowest type wins and untyped comes last. Ties go to the larger pixel area, then
            // the higher maxFps, then the earlier index, so type 0 at 800x480 beats type 1 at
            // 1920x720.
            return candidates.minWithOrNull(compareBy<Pair<DisplayAnnouncement, Int?>> {
                it.second ?: Int.MAX_VALUE
            }.thenByDescending { (item, _) ->
                item.geometry?.let { it.width * it.height } ?: 0
            }.thenByDescending { (item, _) -> item.geometry?.maxFps ?: 0 }
                .thenBy { (item, _) -> item.index })?.first
        }

        /**
         * Pixel size is required, and maxFPS falls back to 30 when missing or outside 1..240. The
         * active rect comes from the chosen view area or activeArea and is intersected with the
         * full frame. The safe rect is then intersected with that active rect.
         */
        private fun geometry(display: Map<*, *>): CarPlayDisplay? {
            val (width, height) = pixelSize(display) ?: return null
            val fps = integer(display["maxFPS"], 1..240) ?: 30
            val full = VideoRect(0, 0, width, height)
            val areas = display["viewAreas"] as? List<*>
            val selectedIndex = integer(display["initialViewArea"], 0..Int.MAX_VALUE) ?: 0
            val selected = areas?.let {
                // An out-of-range initialViewArea falls back to the first view area. A non-map
                // entry leaves selected null.
                it.getOrNull(selectedIndex) ?: it.firstOrNull()
            } as? Map<*, *>
            val active = rectangle(selected) ?: rectangle(display["activeArea"] as? Map<*, *>)
            val bounded = active?.intersect(full) ?: full
            val safe = (rectangle(selected?.get("safeArea") as? Map<*, *>) ?:
                rectangle(display["safeArea"] as? Map<*, *>))?.intersect(bounded) ?: bounded
            return CarPlayDisplay(width, height, fps, bounded, safe)
        }

        /**
         * Key pairs are tried in order, and a pair counts only when both values are whole numbers
         * in 1..8192, so widthPixels 0 falls through to pixelWidth.
         */
        private fun pixelSize(values: Map<*, *>): Pair<Int, Int>? =
            listOf("widthPixels" to "heightPixels", "pixelWidth" to "pixelHeight",
                "width" to "height").firstNotNullOfOrNull { (w, h) ->
                    val width = integer(values[w], 1..8192) ?: return@firstNotNullOfOrNull null
                    val height = integer(values[h], 1..8192) ?: return@firstNotNullOfOrNull null
                    width to height
                }

        private fun rectangle(values: Map<*, *>?): VideoRect? {
            if (values == null) return null
            val (width, height) = pixelSize(values) ?: return null
            // If originXPixels is present but invalid, x is not consulted and the origin becomes
            // 0.
            val x = integer(values["originXPixels"] ?: values["x"], -8192..8192) ?: 0
            val y = integer(values["originYPixels"] ?: values["y"], -8192..8192) ?: 0
            return VideoRect(x, y, width, height)
        }

        // Accepts whole-valued numbers or numeric strings within the given range.
        private fun integer(raw: Any?, range: IntRange): Int? {
            val value = when (raw) {
                is Number -> raw.toDouble()
                is String -> raw.trim().toDoubleOrNull() ?: return null
                else -> return null
            }
            // "1920.0" gives 1920 and 2.5 gives null. toInt saturates, so 1e12 fails this
            // equality.
            return if (value.isFinite() && value == value.toInt().toDouble()) {
                value.toInt().takeIf { it in range }
            } else {
                null
            }
        }

        /**
         * 16-byte arrays become lowercase dashed hex, other sizes give null, and numbers use
         * toString.
         */
        private fun uuidText(raw: Any?): String? = when (raw) {
            is String -> raw.takeIf { it.isNotBlank() }
            is Number -> raw.toString()
            is ByteArray -> if (raw.size == 16) {
                val hex = raw.joinToString("") { "%02x".format(it) }
                "${hex.substring(0, 8)}-${hex.substring(8, 12)}-" +
                    "${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
            } else {
                null
            }
            else -> null
        }
    }
}
