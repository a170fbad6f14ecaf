/*
 * Keeps the last display geometry each car receiver announced, so the UI can show a size before a
 * new connection reports one. Entries are JSON objects in private shared preferences, keyed by the
 * address upper-cased. remember writes an entry and clears the memo; previousResolution then
 * rereads storage on its next call. previousResolution caches its result for the most recent
 * address. read checks the stored sizes and clips the stored rects, and returns null if parsing
 * fails or a check fails.
 */
package io.github.lantevik.cardeck.video

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class CarPlayDisplayCache(context: Context) {
    private val prefs = context.getSharedPreferences("carplay-display-v1", Context.MODE_PRIVATE)
    private var lastAddress: String? = null
    private var lastResolution = CarPlayResolution.offline

    /**
     * Synchronized together with remember, so lastAddress and lastResolution always change as a
     * pair.
     */
    @Synchronized
    fun previousResolution(address: String?): CarPlayResolution {
        if (address == null) return CarPlayResolution.offline
        // Storage is read only when the address changes, and the comparison ignores case, so
        // "aa:bb" right after "AA:BB" reuses the memo.
        if (!address.equals(lastAddress, ignoreCase = true)) {
            lastAddress = address
            val announcement = read(address)
            lastResolution = announcement?.geometry?.let {
                CarPlayResolution(it, cached = true, unavailable = "连接后获取")
            } ?: CarPlayResolution.offline
        }
        return lastResolution
    }

    fun read(address: String): DisplayAnnouncement? {
        val saved = prefs.getString(address.uppercase(Locale.ROOT), null) ?: return null
        return runCatching {
            val json = JSONObject(saved)
            val display = CarPlayDisplay.full(
                width = json.getInt("width"),
                height = json.getInt("height"),
                maxFps = json.getInt("fps")
            )
            // A missing key or a failed require throws inside runCatching, so a corrupt or
            // out-of-range entry makes read return null rather than throw.
            require(display.width in 1..8192 && display.height in 1..8192 && display.maxFps in 1..240)
            // active is clipped to the full canvas and safe is clipped to active; when a rect has
            // no overlap the intersection is null and the whole entry is rejected.
            val active = requireNotNull(json.rect("active").intersect(display.canvas))
            val safe = requireNotNull(json.rect("safe").intersect(active))
            DisplayAnnouncement(
                index = json.getInt("index"),
                uuid = json.getString("uuid"),
                geometry = display.copy(active = active, safe = safe)
            )
        }.getOrNull()
    }

    @Synchronized
    fun remember(address: String, screen: DisplayAnnouncement) {
        // An announcement without a uuid or geometry is not stored, and any earlier entry for this
        // address stays as it was.
        val uuid = screen.uuid ?: return
        val geometry = screen.geometry ?: return
        val json = JSONObject()
            .put("index", screen.index)
            .put("uuid", uuid)
            .put("width", geometry.width)
            .put("height", geometry.height)
            .put("fps", geometry.maxFps)
            .put("active", geometry.active.json())
            .put("safe", geometry.safe.json())
        prefs.edit()
            .putString(address.uppercase(Locale.ROOT), json.toString())
            .apply()
        // Clearing the memo makes the next previousResolution call reread the value just written.
        lastAddress = null
    }

    /**
     * Reads the array as x, y, width, height, which is the same order json() writes.
     */
    private fun JSONObject.rect(name: String) = getJSONArray(name).let { array ->
        VideoRect(array.getInt(0), array.getInt(1), array.getInt(2), array.getInt(3))
    }

    private fun VideoRect.json() = JSONArray(listOf(x, y, width, height))
}
