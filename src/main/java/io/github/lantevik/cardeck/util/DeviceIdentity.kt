/*
 * Resolves the phone's own Bluetooth MAC and checks typed or pasted addresses with the same
 * normalize rules. bluetoothMac tries the override, then the cache, then three read paths under a
 * lock. readOverride loads the stored override lazily, once per process. setOverride updates both
 * the preference and the in-memory fields, so later calls see the change without a reload.
 * Volatile fields let the fast paths skip the lock.
 */
package io.github.lantevik.cardeck.util

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.io.File

// Reads the phone's own Bluetooth MAC.
//
// Lookup chain, in order:
//   1. Manual override stored in the `settings` preferences.
//   2. The process-wide cached value of an earlier successful lookup.
//   3. Sysfs (`/sys/class/bluetooth/hci0/address` and similar files).
//   4. `Settings.Secure("bluetooth_address")`.
//   5. `BluetoothAdapter.getAddress()`, called via reflection.
//
// The resolved value is cached process-wide, so repeated reads are cheap until the process
// restarts. A failed lookup backs off for 10 seconds unless a retry is forced.
object DeviceIdentity {
    private const val PREFS = "settings"
    private const val KEY_MAC_OVERRIDE = "bt_mac_override"
    /**
     * normalize rejects this value, so it is never stored as the cached value or the override.
     */
    const val PLACEHOLDER_MAC = "02:00:00:00:00:00"

    // How long after a failed lookup to skip re-attempting the resolve chain.
    private const val RETRY_QUIET_MILLIS = 10_000L

    @Volatile
    private var overrideMac: String? = null

    @Volatile
    private var cachedMac: String? = null

    // SystemClock.uptimeMillis() of the most recent resolve attempt, or 0 if there hasn't
    // been one yet (first call always does the lookup).
    @Volatile
    private var lastAttemptAtMillis: Long = 0L

    @Volatile
    private var overrideLoaded: Boolean = false

    /**
     * Does no I/O, so it returns null until an override has been loaded or set, or a lookup has
     * succeeded.
     */
    fun cachedBluetoothMac(): String? = overrideMac ?: cachedMac

    fun hasOverride(context: Context): Boolean = readOverride(context) != null
    fun overrideBluetoothMac(context: Context): String? = readOverride(context)

    // Saves a manual MAC override and makes it effective immediately. A blank [raw] clears the
    // override and returns the placeholder. Returns the normalized MAC, or null if [raw] isn't
    // a valid address (e.g. the placeholder).
    fun setOverride(context: Context, raw: String?): String? {
        // Null and all-whitespace input both clear the override.
        val trimmed = (raw ?: "").trim()
        if (trimmed.isEmpty()) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_MAC_OVERRIDE).apply()
            overrideMac = null
            // Marking the override as loaded stops readOverride from reading preferences again.
            overrideLoaded = true
            return PLACEHOLDER_MAC
        }
        // Invalid input returns here and leaves the stored and in-memory override unchanged.
        val normalized = normalize(trimmed) ?: return null
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_MAC_OVERRIDE, normalized).apply()
        overrideMac = normalized
        overrideLoaded = true
        return normalized
    }

    private fun readOverride(context: Context): String? {
        // Double-checked load: overrideMac is written before overrideLoaded, so a thread that sees
        // the flag as true also sees the value.
        if (overrideLoaded) return overrideMac

        synchronized(this) {
            if (overrideLoaded) return overrideMac
            val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_MAC_OVERRIDE, null)
            // A stored value that fails normalize counts as no override, though it stays in
            // preferences.
            overrideMac = stored?.let(::normalize)
            overrideLoaded = true
            return overrideMac
        }
    }

    /**
     * Returns a real normalized MAC or PLACEHOLDER_MAC, never null. forceRetry skips the back-off
     * after a failed attempt.
     */
    fun bluetoothMac(context: Context, forceRetry: Boolean = false): String {
        overrideBluetoothMac(context)?.let { return it }
        cachedMac?.let { return it }

        val now = SystemClock.uptimeMillis()
        // Example: after a failed attempt at uptime 50000, a call at 57000 is only 7000 later and
        // gets the placeholder without a lookup, while a call at 61000 retries.
        if (!forceRetry && now - lastAttemptAtMillis < RETRY_QUIET_MILLIS) {
            return PLACEHOLDER_MAC
        }

        synchronized(this) {
            // Checks again inside the lock, because another thread may have set an override or
            // cached a MAC while this one waited.
            overrideBluetoothMac(context)?.let { return it }
            cachedMac?.let { return it }
            // The attempt time is stamped before the slow reads, so callers arriving meanwhile
            // back off instead of repeating them.
            lastAttemptAtMillis = now
            val resolved = resolveViaSysfs() ?: resolveViaSettings(context) ?: resolveViaAdapter(context)
            // Report the placeholder but do not cache it, so a later call retries the read paths
            // instead of serving a stale placeholder forever.
            if (resolved != null) cachedMac = resolved
            return resolved ?: PLACEHOLDER_MAC
        }
    }

    fun normalize(raw: String): String? {
        // Example: "aa-bb-cc-dd-ee-ff" becomes "aabbccddeeff", then "AA:BB:CC:DD:EE:FF".
        val compact = raw.replace(":", "").replace("-", "")
        if (compact.length != 12) return null
        val mac = compact.chunked(2).joinToString(":").uppercase()
        if (!mac.matches(MAC_REGEX)) return null
        if (mac == "00:00:00:00:00:00" || mac == "FF:FF:FF:FF:FF:FF" || mac == PLACEHOLDER_MAC) return null
        return mac
    }

    fun formatAddressInput(raw: String): String? {
        // Drops ASCII and full-width colons, hyphens and spaces. Shorter input is allowed and
        // returned partly grouped, e.g. "abc" gives "AB:C".
        val compact = raw.filterNot { it == ':' || it == '\uFF1A' || it == '-' || it == ' ' }
        if (compact.length > 12) return null
        if (compact.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) return null
        return compact.uppercase().chunked(2).joinToString(":")
    }

    fun addressFromClipboard(raw: String): String? {
        // Strips one leading label, in Chinese or English, e.g. "Bluetooth MAC address:
        // aa:bb:cc:dd:ee:ff" leaves only the address.
        val value = bluetoothLabel.replaceFirst(raw.trim(), "")
        // normalize then requires all 12 digits, so a partial or placeholder address gives null.
        return formatAddressInput(value)?.let(::normalize)
    }

    // The local Bluetooth adapter's name, or "iPhone" when it can't be read or is blank.
    fun deviceName(context: Context): String {
        try {
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            adapter?.name?.takeIf { it.isNotBlank() }?.let { return it }
        } catch (_: Exception) {
        }
        return "iPhone"
    }

    private fun resolveViaSysfs(): String? {
        val paths = listOf(
            "/sys/class/bluetooth/hci0/address",
            "/sys/devices/virtual/bluetooth/hci0/address",
            "/sys/module/bluetooth/parameters/bdaddr",
        )
        for (path in paths) {
            val mac = runCatching {
                val file = File(path)
                // An unreadable file or any read error gives null, and the loop goes on to the
                // next path.
                if (!file.canRead()) return@runCatching null
                normalize(file.readText().trim())
            }.getOrNull()
            if (mac != null) return mac
        }
        return null
    }

    private fun resolveViaAdapter(context: Context): String? {
        return try {
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return null
            // The non-String cast and any reflection or security exception all end in null.
            val raw = adapter.javaClass.getMethod("getAddress").invoke(adapter) as? String ?: return null
            normalize(raw)
        } catch (e: Exception) {
            null
        }
    }

    private fun resolveViaSettings(context: Context): String? {
        return try {
            normalize(
                Settings.Secure.getString(
                    context.contentResolver,
                    "bluetooth_address",
                ) ?: return null
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Applied to uppercase output, so the lowercase ranges never matter for normalize.
     */
    private val MAC_REGEX = Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")
    /**
     * IGNORE_CASE matches "BLUETOOTH ADDRESS" too, and the label may be followed by an optional
     * ASCII or full-width colon with whitespace around it.
     */
    private val bluetoothLabel = Regex(
        "^(?:(?:本机|手机)?蓝牙\\s*(?:MAC\\s*)?地址|Bluetooth\\s+(?:MAC\\s+)?address)\\s*[:：]?\\s*",
        RegexOption.IGNORE_CASE,
    )
}
