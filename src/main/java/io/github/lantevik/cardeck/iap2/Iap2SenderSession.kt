/*
 * The phone's side of the iAP2 control session over an Iap2LinkChannel, with what it hands on:
 * CarPlayEndpoint (where the car's AirPlay receiver is, from the session start or discovery) and
 * WifiConfiguration (the car's hotspot credentials and how to request that network). Helpers build
 * an endpoint from a cached SSID alone and choose how many nanoseconds to wait before starting a
 * session.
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

class Iap2SenderSession {
	// The session's constructor and protocol body (run, linkGeneration, pumpIncomingForever, random,
	// nudgeAvailability) go here.

	/**
	 * A car's AirPlay receiver. ssid, passphrase and securityType name its hotspot; airPlayPort is 0
	 * while unknown; deviceIdentifier, publicKey, sourceVersion and model are the receiver's
	 * deviceid, pk, srcvers and model; fromStartSession marks an endpoint the car sent in its
	 * session start.
	 */
	data class CarPlayEndpoint(
		val ssid: String,
		val passphrase: String,
		val airPlayPort: Int,
		val deviceIdentifier: String?,
		val securityType: Int,
		val publicKey: String?,
		val sourceVersion: String?,
		val model: String?,
		val ipAddresses: List<String>,
		val fromStartSession: Boolean = false,
	)

	/**
	 * The car's hotspot as its Wi-Fi configuration message gave it. securityType is the raw code,
	 * null when unspecified; a request then uses WPA2 with a passphrase and open without one.
	 */
	data class WifiConfiguration(
		val ssid: String,
		val passphrase: String,
		val securityType: Int?,
	) {
		/** 0 open, 2 and 3 WPA2, 4 WPA3; other codes (1 is WEP) cannot be requested. */
		val requestSecurityType: Int get() = securityType ?: if (passphrase.isEmpty()) 0 else 2

		val requestIssue: RequestIssue? get() = when {
			requestSecurityType !in listOf(0, 2, 3, 4) -> RequestIssue.UNSUPPORTED_SECURITY
			requestSecurityType != 0 && passphrase.isEmpty() -> RequestIssue.MISSING_PASSPHRASE
			else -> null
		}

		val canRequest: Boolean get() = requestIssue == null

		/** No passphrase yet for a network not declared open, so a later message may bring one. */
		val needsPassphrase: Boolean get() = passphrase.isEmpty() && securityType != 0

		/** Same hotspot, keeping everything previous had and adding what it lacked. */
		fun completes(previous: WifiConfiguration): Boolean =
			ssid == previous.ssid && this != previous &&
				(previous.passphrase.isEmpty() || passphrase == previous.passphrase) &&
				(previous.securityType == null || securityType == previous.securityType)
	}

	/** Why a configuration cannot be requested; event is the WIFI_EVENT name logged for it. */
	enum class RequestIssue(val event: String) {
		UNSUPPORTED_SECURITY("security_unsupported"),
		MISSING_PASSPHRASE("credentials_incomplete"),
	}
}
