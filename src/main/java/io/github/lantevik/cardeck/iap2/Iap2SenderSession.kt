/*
 * Helpers that build a CarPlay endpoint from a cached SSID alone and choose how many nanoseconds
 * to wait before starting a session.
 */
package io.github.lantevik.cardeck.iap2

fun credentiallessEndpoint(cachedSsid: String?): Iap2SenderSession.CarPlayEndpoint? {
	// A null, blank or whitespace-only SSID yields null.
	val ssid = cachedSsid?.trim()?.takeIf { it.isNotEmpty() } ?: return null
	return Iap2SenderSession.CarPlayEndpoint(ssid, "", 0, null, 0, null, null, null, emptyList())
}

fun startSessionWaitNanos(
	listed: Boolean?,
	wirelessComponent: Boolean,
	hasCredentials: Boolean
): Long = when {
	// Zero applies only when listed is false, not null.
	listed == false && (hasCredentials || !wirelessComponent) -> 0L
	hasCredentials -> 3_000_000_000L
	else -> 8_000_000_000L
}
