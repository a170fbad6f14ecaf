/*
 * Stores the chosen head unit's address and display name, plus one profile per car, in a single
 * private SharedPreferences file. get returns null unless a non-blank address is saved. Profile
 * keys use the address uppercased in Locale.ROOT, so differently cased addresses share one entry,
 * and matches compares addresses ignoring case in the same way.
 */
package io.github.lantevik.cardeck.bt

import android.content.Context
import io.github.lantevik.cardeck.HeadUnitProfile
import java.util.Locale

/** The user's chosen head unit, persisted by address (with a name for display). */
object TargetDevicePrefs {
    private const val PREFS = "target_device"
    private const val KEY_ADDRESS = "address"
    private const val KEY_NAME = "name"

    data class Target(val address: String, val name: String)

    fun get(context: Context): Target? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        /**
         * A blank or absent address means no target.
         */
        val addr = prefs.getString(KEY_ADDRESS, null)?.takeIf { it.isNotBlank() } ?: return null
        /**
         * A missing name falls back to the address itself.
         */
        return Target(address = addr, name = prefs.getString(KEY_NAME, null) ?: addr)
    }

    fun set(context: Context, target: Target?) {
        val e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // Clearing removes both keys together; apply commits asynchronously, so a get right after
        // still sees the in-memory values.
        if (target == null) e.remove(KEY_ADDRESS).remove(KEY_NAME)
        else e.putString(KEY_ADDRESS, target.address).putString(KEY_NAME, target.name)
        e.apply()
    }

    /** Per-car head unit profile, keyed by the car's address. */
    private fun profileKey(target: Target) = "headunit." + target.address.uppercase(Locale.ROOT)

    fun profile(context: Context, target: Target?): HeadUnitProfile {
        // With no target the result is AUTO; otherwise the stored id, or null when none is saved,
        // goes to fromId.
        if (target == null) return HeadUnitProfile.AUTO
        return HeadUnitProfile.fromId(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(profileKey(target), null),
        )
    }

    fun setProfile(
        context: Context,
        target: Target,
        profile: HeadUnitProfile,
    ) {
        val edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // AUTO removes the key instead of storing its id, so a saved entry exists only for other
        // profiles.
        if (profile == HeadUnitProfile.AUTO) {
            edit.remove(profileKey(target))
        } else {
            edit.putString(profileKey(target), profile.id)
        }
        edit.apply()
    }

    /** Case-insensitive compare of a target's address against a device address string. */
    fun matches(target: Target, address: String?): Boolean =
        address != null && address.equals(target.address, ignoreCase = true)
}
