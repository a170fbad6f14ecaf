/*
 * The phone's side of the iAP2 control session over an Iap2LinkChannel, with what it hands on:
 * CarPlayEndpoint (where the car's AirPlay receiver is, from the session start or discovery) and
 * WifiConfiguration (the car's hotspot credentials and how to request that network). run walks the
 * session in order (link ready, identification read with ReceiverProfile, the car's MFi proof
 * through StartMguProof and VerifyMguResponse against the issuers in res/raw/mfi_issuers.pem, the
 * greetings and hotspot requests, then the car's 0x5703 and 0x4301, which count only once its proof
 * has passed) and writes the "iap2 ..." lines BluetoothLineHandler reads; pumpIncomingForever keeps
 * reading afterwards and nudgeAvailability resends 0x4300. Helpers build an endpoint from a cached
 * SSID alone and choose how many nanoseconds to wait before starting a session.
 */
package io.github.lantevik.cardeck.iap2

import android.content.Context
import dev.carmode.carplusprobe.R
import io.github.lantevik.cardeck.HeadUnitProfile
import io.github.lantevik.cardeck.transport.Iap2LinkChannel
import java.io.IOException
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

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

class Iap2SenderSession(
	private val channel: Iap2LinkChannel,
	private val log: (String) -> Unit,
	private val bluetoothAddress: String,
	private val bluetoothName: String,
	private val onWifiCredentials: (WifiConfiguration, Boolean) -> Unit,
	private val onCarPlayEndpoint: (CarPlayEndpoint) -> Unit,
	private val knownCarSsid: () -> String?,
	private val context: Context,
	private val profile: HeadUnitProfile,
) {
	/** Draws the nonce of the car's MFi challenge (StartMguProof). */
	val random = SecureRandom()

	/** The car's link generation from its 0x1D01; the event-link default until that arrives. */
	@Volatile var linkGeneration = ReceiverProfile.linkGenerationOf(ReceiverProfile.Signals())
		private set

	private var signals = ReceiverProfile.Signals()
	private var wirelessComponent = false
	private var credentials: WifiConfiguration? = null
	private var credentialsAt = 0L
	private var endpoint: CarPlayEndpoint? = null
	// Once run has returned, a later 0x4301 goes to onCarPlayEndpoint.
	@Volatile private var returned = false
	// Set once 0xAA05 is sent; until then the car's 0x5703 and 0x4301 are not taken in.
	private var proven = false
	private var wakes = 0

	/**
	 * Runs the session up to the CarPlay endpoint: identification (0x1D00, 0x1D01, 0x1D02), the
	 * car's MFi proof (0xAA00 to 0xAA05), the greetings 0x4E09 to 0x4E0E and the hotspot requests
	 * 0x5702 and 0x4300, then waits for 0x5703 and 0x4301 as long as startSessionWaitNanos says,
	 * falling back to the credentials alone or to the known car SSID.
	 */
	fun run(timeoutMillis: Long, previousBlockingGreeting: Int?): CarPlayEndpoint {
		val deadline = System.nanoTime() + timeoutMillis * 1_000_000L
		channel.awaitReady(timeoutMillis)
		log("iap2 link ready")
		try {
			send(Iap2MessageIds.START_IDENTIFICATION)
			identify(awaitFrame(deadline, Iap2MessageIds.IDENTIFICATION_INFORMATION))
			send(Iap2MessageIds.IDENTIFICATION_ACCEPTED)
			authenticate(deadline)
			val receiver = ReceiverProfile.classify(signals)
			log(ReceiverProfile.describe(receiver))
			val greetings = GREETINGS.filter { it != previousBlockingGreeting && accepts(it) }
			val hotspot = listOfNotNull(
				Iap2MessageIds.REQUEST_ACCESSORY_WIFI_CONFIGURATION
					.takeIf { receiver.wifiGen != ReceiverProfile.WifiGen.NEW && accepts(it) },
				Iap2MessageIds.CARPLAY_AVAILABILITY.takeIf { accepts(it) },
			)
			// A greeting that last time ran out of retries with the hotspot request queued behind it
			// is left out, and the hotspot request goes ahead of the others.
			val order = if (previousBlockingGreeting != null) hotspot + greetings else greetings + hotspot
			log("iap2 hotspotOrder=${order.joinToString(",", transform = HexIdFormatter)} wifiGen=${receiver.wifiGen} blockedBy=${previousBlockingGreeting?.let(HexIdFormatter) ?: "none"} profile=${profile.id}")
			val sentAt = System.nanoTime()
			order.forEach { send(it, bodyOf(it)) }
			val listed = signals.sendIds?.contains(Iap2MessageIds.CARPLAY_START_SESSION)
			while (true) {
				endpoint?.let { return finish("start_session", it) }
				val waitEnd = (if (credentials != null) credentialsAt else sentAt) +
					startSessionWaitNanos(listed, wirelessComponent, credentials != null)
				if (System.nanoTime() >= waitEnd) {
					credentials?.let { return finish("credentials", endpointOf(it, emptyList(), 0, null, false)) }
					credentiallessEndpoint(knownCarSsid())?.let { return finish("credentialless", it) }
				}
				if (next(if (System.nanoTime() < waitEnd) minOf(waitEnd, deadline) else deadline) == null &&
					System.nanoTime() >= deadline
				) throw IOException("车机未在 ${timeoutMillis}ms 内给出热点信息")
			}
		} catch (error: IOException) {
			log("iap2 negotiation=failed credentials=${credentials != null} hotspotFramed=${channel.legacyHotspotRequestFramed} blockedBy=${channel.hotspotBlockedByGreeting?.let(HexIdFormatter) ?: "none"} ${error.message}")
			throw error
		}
	}

	/** Reads until the channel closes, reporting a late 0x5703 or 0x4301 through the callbacks. */
	fun pumpIncomingForever() {
		try {
			while (true) next(Long.MAX_VALUE)
		} catch (_: IOException) {
		}
	}

	/** Port wake: sends the availability message 0x4300 again; true if it was queued on the link. */
	fun nudgeAvailability(): Boolean {
		val sent = send(Iap2MessageIds.CARPLAY_AVAILABILITY, bodyOf(Iap2MessageIds.CARPLAY_AVAILABILITY))
		log("iap2 availability wake=${++wakes} sent=$sent")
		return sent
	}

	private fun finish(outcome: String, found: CarPlayEndpoint): CarPlayEndpoint {
		log("iap2 negotiation=$outcome ssid=${found.ssid} port=${found.airPlayPort} hosts=${found.ipAddresses.size}")
		returned = true
		return found
	}

	private fun identify(frame: Iap2Csm.Frame) {
		val params = Iap2Csm.parseParams(frame.body).associateBy { it.id }
		log("iap2 identification ${params.entries.joinToString(" ", transform = ParamEntryFormatter)}")
		signals = ReceiverProfile.Signals(
			name = params[ID_NAME]?.asString(),
			model = params[ID_MODEL]?.asString(),
			manufacturer = params[ID_MANUFACTURER]?.asString(),
			sendIds = params[ID_SENT]?.asU16List()?.toSet(),
			receiveIds = params[ID_RECEIVED]?.asU16List()?.toSet(),
		)
		wirelessComponent = ID_WIRELESS_CARPLAY in params
		linkGeneration = ReceiverProfile.linkGenerationOf(signals)
	}

	/**
	 * Checks the car's accessory certificate against the issuers the app ships in
	 * res/raw/mfi_issuers.pem, then its signature over our challenge; any failure sends 0xAA04 and
	 * ends the session, so without issuers no car passes.
	 */
	private fun authenticate(deadline: Long) {
		send(Iap2MessageIds.MFI_REQUEST_CERTIFICATE)
		val certificate = awaitFrame(deadline, Iap2MessageIds.MFI_CERTIFICATE)
		val identity = ReceiverProfile.identityKeyOf(signals)
		log("iap2 mfi memory=${MfiLengthMemory.describe(MfiLengthMemory.load(context, identity))}")
		val length: Int
		try {
			val proof = context.resources.openRawResource(R.raw.mfi_issuers)
				.use { StartMguProof(certificate, it, this)() }
			length = proof.challenge.size
			send(Iap2MessageIds.MFI_REQUEST_CHALLENGE, Iap2Csm.param(0, proof.challenge))
			val response = next(deadline, Iap2MessageIds.MFI_RESPONSE)
			if (response == null) {
				MfiLengthMemory.recordSilent(context, identity, length)
				throw IOException("车机未回应 MFi 挑战")
			}
			VerifyMguResponse(proof, response)()
		} catch (error: IOException) {
			send(Iap2MessageIds.MFI_AUTHENTICATION_FAILED)
			throw error
		}
		MfiLengthMemory.recordSuccess(context, identity, length)
		send(Iap2MessageIds.MFI_AUTHENTICATION_SUCCEEDED)
		proven = true
	}

	/** True when the car's 0x1D01 lists messageId among those it receives, or lists none. */
	private fun accepts(messageId: Int) = signals.receiveIds?.contains(messageId) ?: true

	private fun bodyOf(messageId: Int): ByteArray = when (messageId) {
		Iap2MessageIds.DEVICE_INFORMATION_UPDATE -> Iap2Csm.string(0, bluetoothName)
		Iap2MessageIds.DEVICE_LANGUAGE_UPDATE -> Iap2Csm.string(0, Locale.getDefault().language)
		// Seconds since the epoch (8 bytes), then the zone offset in minutes.
		Iap2MessageIds.DEVICE_TIME_UPDATE -> System.currentTimeMillis().let { now ->
			Iap2Csm.param(0, ByteBuffer.allocate(8).putLong(now / 1000).array()) +
				Iap2Csm.u16(1, TimeZone.getDefault().getOffset(now) / 60_000)
		}
		Iap2MessageIds.DEVICE_UUID_UPDATE -> Iap2Csm.string(0, UUID.randomUUID().toString().uppercase(Locale.ROOT))
		Iap2MessageIds.WIRELESS_CARPLAY_UPDATE -> Iap2Csm.u8(0, 1)
		// The phone's Bluetooth address as six bytes.
		Iap2MessageIds.DEVICE_TRANSPORT_IDENTIFIER ->
			Iap2Csm.param(0, bluetoothAddress.split(':').map { it.toInt(16).toByte() }.toByteArray())
		// Wired CarPlay not available, wireless available.
		Iap2MessageIds.CARPLAY_AVAILABILITY -> Iap2Csm.u8(0, 0) + Iap2Csm.u8(1, 1)
		else -> ByteArray(0)
	}

	private fun send(messageId: Int, body: ByteArray = ByteArray(0)): Boolean =
		channel.send(messageId, body).also {
			log("iap2 tx=${HexIdFormatter(messageId)} ${Iap2MessageIds.nameOf(messageId)} ${body.size}B ok=$it")
		}

	private fun awaitFrame(deadline: Long, messageId: Int): Iap2Csm.Frame =
		next(deadline, messageId) ?: throw IOException("车机未在时限内发送 ${Iap2MessageIds.nameOf(messageId)}")

	/**
	 * Reads frames until one with messageId (any, when null) arrives, or returns null at the
	 * deadline; a Wi-Fi configuration or session start met on the way is taken in once the car's
	 * proof has passed.
	 */
	private fun next(deadline: Long, messageId: Int? = null): Iap2Csm.Frame? {
		while (true) {
			val left = if (deadline == Long.MAX_VALUE) Long.MAX_VALUE else (deadline - System.nanoTime()) / 1_000_000L
			if (left <= 0) return null
			val frame = channel.receive(left) ?: return null
			val params = Iap2Csm.parseParams(frame.body)
			log("iap2 rx=${HexIdFormatterAlt(frame.messageId)} ${Iap2MessageIds.nameOf(frame.messageId)} [${params.sortedWith(ParamIdComparator()).joinToString(",", transform = ParamFormatter)}]")
			val byId = params.groupBy { it.id }
			if (proven) when (frame.messageId) {
				Iap2MessageIds.ACCESSORY_WIFI_CONFIGURATION -> wifiOf(byId)?.let { takeCredentials(it, false) }
				Iap2MessageIds.CARPLAY_START_SESSION -> {
					val wifi = wifiOf(byId)?.also { takeCredentials(it, true) }
					val found = endpointOf(
						wifi ?: credentials ?: WifiConfiguration(knownCarSsid().orEmpty(), "", null),
						byId[ID_ADDRESS].orEmpty().mapNotNull { it.asString() },
						byId[ID_PORT]?.firstOrNull()?.value?.takeIf { it.size == 2 }?.let { ByteBuffer.wrap(it).short.toInt() and 0xffff } ?: 0,
						byId,
						true,
					)
					endpoint = found
					if (returned) onCarPlayEndpoint(found)
				}
			}
			if (messageId == null || frame.messageId == messageId) return frame
		}
	}

	private fun wifiOf(byId: Map<Int, List<Iap2Csm.Param>>): WifiConfiguration? {
		val ssid = byId[ID_SSID]?.firstOrNull()?.asString()?.takeIf { it.isNotBlank() } ?: return null
		return WifiConfiguration(
			ssid,
			byId[ID_PASSPHRASE]?.firstOrNull()?.asString().orEmpty(),
			byId[ID_SECURITY]?.firstOrNull()?.value?.singleOrNull()?.toInt()?.and(0xff),
		)
	}

	/**
	 * discoveryHandover: the credentials came in 0x5703 from a car that does not list 0x4301, so
	 * its receiver is found by discovery on the hotspot.
	 */
	private fun takeCredentials(wifi: WifiConfiguration, fromStartSession: Boolean) {
		credentials = wifi
		credentialsAt = System.nanoTime()
		onWifiCredentials(wifi, !fromStartSession && signals.sendIds?.contains(Iap2MessageIds.CARPLAY_START_SESSION) == false)
	}

	private fun endpointOf(
		wifi: WifiConfiguration,
		addresses: List<String>,
		port: Int,
		byId: Map<Int, List<Iap2Csm.Param>>?,
		fromStartSession: Boolean,
	) = CarPlayEndpoint(
		ssid = wifi.ssid,
		passphrase = wifi.passphrase,
		airPlayPort = port,
		deviceIdentifier = byId?.get(ID_DEVICE_ID)?.firstOrNull()?.asString(),
		securityType = wifi.requestSecurityType,
		publicKey = byId?.get(ID_PUBLIC_KEY)?.firstOrNull()?.asString(),
		sourceVersion = byId?.get(ID_SOURCE_VERSION)?.firstOrNull()?.asString(),
		model = signals.model,
		ipAddresses = addresses,
		fromStartSession = fromStartSession,
	)

	private companion object {
		// 0x1D01: the car's name, model and manufacturer, the messages it sends and receives, and
		// its wireless CarPlay transport component.
		const val ID_NAME = 0
		const val ID_MODEL = 1
		const val ID_MANUFACTURER = 2
		const val ID_SENT = 6
		const val ID_RECEIVED = 7
		const val ID_WIRELESS_CARPLAY = 24

		// 0x5703 and 0x4301 share the hotspot parameters; 0x4301 adds the receiver's port, its
		// addresses (one parameter each) and its deviceid, pk and srcvers.
		const val ID_SSID = 0
		const val ID_PASSPHRASE = 1
		const val ID_SECURITY = 2
		const val ID_PORT = 4
		const val ID_ADDRESS = 5
		const val ID_DEVICE_ID = 6
		const val ID_PUBLIC_KEY = 7
		const val ID_SOURCE_VERSION = 8

		val GREETINGS = listOf(
			Iap2MessageIds.DEVICE_INFORMATION_UPDATE,
			Iap2MessageIds.DEVICE_LANGUAGE_UPDATE,
			Iap2MessageIds.DEVICE_TIME_UPDATE,
			Iap2MessageIds.DEVICE_UUID_UPDATE,
			Iap2MessageIds.WIRELESS_CARPLAY_UPDATE,
			Iap2MessageIds.DEVICE_TRANSPORT_IDENTIFIER,
		)
	}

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
