/*
 * Returns the SSID of the attempt's current hotspot, or null when no hotspot is held.
 */
package io.github.lantevik.cardeck

internal class CurrentSsid(private val attempt: CarPlayOutput.Attempt) : () -> String? {
    override fun invoke(): String? = attempt.hotspots.current?.wifi?.ssid
}
