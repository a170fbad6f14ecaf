/*
 * Remembers per address, ignoring case, whether the iAP2 service is PRESENT or MISSING. Every
 * lookup without a final answer asks advertises, and probe runs only when nothing is stored yet.
 */
package io.github.lantevik.cardeck.bt

/**
 * Per-address record of iAP2 service presence. PRESENT and MISSING are final
 * until the address is forgotten; other results are re-checked on each lookup.
 */
class Iap2ServiceCache {
    private val records = mutableMapOf<String, Iap2Service>()

    fun discover(
        address: String,
        advertises: () -> Boolean,
        probe: () -> Iap2Service,
        onLateRecord: () -> Unit,
    ): Iap2Service {
        val key = address.uppercase()
        val previous = records[key]
        previous?.let { if (it == Iap2Service.PRESENT || it == Iap2Service.MISSING) return it }
        // A SecurityException returns UNKNOWN without storing anything or probing.
        val announced = try {
            advertises()
        } catch (_: SecurityException) {
            return Iap2Service.UNKNOWN
        }
        // An advertised service wins; otherwise a stored non-final result is kept, so probe runs
        // once per address until forget.
        val result = if (announced) Iap2Service.PRESENT else previous ?: probe()
        records[key] = result
        // onLateRecord fires only when a stored UNKNOWN becomes PRESENT.
        if (announced && previous == Iap2Service.UNKNOWN) onLateRecord()
        return result
    }

    fun forget(address: String) {
        records.remove(address.uppercase())
    }
}
