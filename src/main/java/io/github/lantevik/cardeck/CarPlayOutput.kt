/*
 * Works out where and how the phone reaches a car receiver for wireless CarPlay.
 * awaitCarPlayEndpoint polls a discovery callback, and mergeRoundEndpoint folds successive
 * discovery rounds into one endpoint. selectCarPlayEndpoint and profileEndpoint then choose a port
 * and candidate hosts from session data, an announced service, an invitation host and a gateway.
 * invitationNetwork picks a known hotspot to reuse, bluetoothHandoverHint builds the user-facing
 * status text, and hotspotWaitRemaining says how long to keep waiting for the hotspot.
 */
package io.github.lantevik.cardeck

import android.net.Network
import io.github.lantevik.cardeck.bt.SelectedCarBond
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.net.CarPlayNetwork
import io.github.lantevik.cardeck.net.EndpointHosts

/**
 * Polls discovered with a flag that turns true after 5 s. It returns the first endpoint that has
 * addresses, or the latest one once timeoutMs has passed. Pauses are at most 100 ms and never run
 * past the deadline, so with 40 ms left it pauses 40 ms and the next round returns whatever it
 * gets.
 */
internal fun awaitCarPlayEndpoint(
    now: () -> Long,
    pause: (Long) -> Unit,
    timeoutMs: Long = 15_000L,
    discovered: (Boolean) -> Iap2SenderSession.CarPlayEndpoint
): Iap2SenderSession.CarPlayEndpoint {
    val started = now()
    while (true) {
        val endpoint = discovered(now() - started >= 5_000L)
        // Time is read again after the discovery call, so a slow call counts against the timeout.
        val remaining = timeoutMs - (now() - started)
        if (endpoint.ipAddresses.isNotEmpty() || remaining <= 0L) return endpoint
        pause(minOf(100L, remaining))
    }
}

/**
 * Next replaces previous outright when the SSIDs differ or when the device identifier or public
 * key conflict. Otherwise the fields missing from next are filled in from previous.
 */
internal fun mergeRoundEndpoint(
    previous: Iap2SenderSession.CarPlayEndpoint?,
    next: Iap2SenderSession.CarPlayEndpoint
): Iap2SenderSession.CarPlayEndpoint {
    if (previous == null) return next
    val sameSsid = previous.ssid.isEmpty() || next.ssid.isEmpty() || previous.ssid == next.ssid
    val identityMatches = !valuesConflict(previous.deviceIdentifier, next.deviceIdentifier) &&
        !valuesConflict(previous.publicKey, next.publicKey)
    if (!sameSsid || !identityMatches) return next
    // The hosts count as the same when previous had none, or when every new host was already
    // known, ignoring scope and case. An empty next list also counts as the same.
    val sameHosts = previous.ipAddresses.isEmpty() || next.ipAddresses.all { host ->
        previous.ipAddresses.any {
            EndpointHosts.stripScope(host).equals(EndpointHosts.stripScope(it), ignoreCase = true)
        }
    }
    // The old port and the fromStartSession flag carry over only when the hosts are unchanged, so
    // a port learned for one host is not applied to another.
    return next.copy(
        ssid = next.ssid.ifEmpty { previous.ssid },
        airPlayPort = if (next.airPlayPort > 0 || !sameHosts) next.airPlayPort else previous.airPlayPort,
        ipAddresses = next.ipAddresses.ifEmpty { previous.ipAddresses },
        deviceIdentifier = next.deviceIdentifier ?: previous.deviceIdentifier,
        publicKey = next.publicKey ?: previous.publicKey,
        sourceVersion = next.sourceVersion ?: previous.sourceVersion,
        fromStartSession = next.fromStartSession || (sameHosts && previous.fromStartSession)
    )
}

private fun valuesConflict(first: String?, second: String?): Boolean {
    // Null or blank means the value is unknown, which never counts as a conflict.
    if (first.isNullOrBlank() || second.isNullOrBlank()) return false
    return !first.equals(second, ignoreCase = true)
}

/**
 * When the session port and the service port differ, only the announced host is returned, with the
 * service port. This happens if the service port is preferred or if there is nothing else to dial.
 * Otherwise the announced host is listed only when the ports do not differ. The port falls back
 * from session to service to 7000, and the gateway is used only when no host is left.
 */
internal fun selectCarPlayEndpoint(
    base: Iap2SenderSession.CarPlayEndpoint,
    baseHosts: List<String>,
    announced: String?,
    advertisedPort: Int?,
    invite: String?,
    gateway: String?,
    preferServicePort: Boolean
): Iap2SenderSession.CarPlayEndpoint {
    val sessionPort = base.airPlayPort.takeIf { it in 1..65_535 }
    val servicePort = advertisedPort.takeIf { announced != null && it in 1..65_535 }
    val splitPorts = sessionPort != null && servicePort != null && sessionPort != servicePort
    if (splitPorts && (preferServicePort || (baseHosts.isEmpty() && invite == null))) {
        return base.copy(airPlayPort = checkNotNull(servicePort), ipAddresses = listOfNotNull(announced))
    }

    val hosts = baseHosts + listOfNotNull(announced.takeUnless { splitPorts }, invite)
    return base.copy(
        airPlayPort = sessionPort ?: servicePort ?: 7000,
        ipAddresses = EndpointHosts.candidates(hosts.ifEmpty { listOfNotNull(gateway) })
    )
}

internal fun profileEndpoint(
    profile: HeadUnitProfile,
    base: Iap2SenderSession.CarPlayEndpoint,
    hosts: List<String>,
    service: String?,
    servicePort: Int?,
    invite: String?,
    gateway: String?,
    preferService: Boolean,
    fallbackIndex: Int,
    retainedReceiverProof: Boolean = false,
    discoveryHandoverModel: String? = null
): Iap2SenderSession.CarPlayEndpoint {
    // For AUTO the generic selection is used. Every other profile follows the ordered checks
    // below, and the first check that matches wins.
    if (profile == HeadUnitProfile.AUTO) {
        return selectCarPlayEndpoint(base, hosts, service, servicePort, invite, gateway, preferService)
    }

    val sessionPort = base.airPlayPort.takeIf { it in 1..65_535 }
    val advPort = servicePort?.takeIf { service != null && it in 1..65_535 }
    val retainIdentity = (base.fromStartSession || retainedReceiverProof) &&
        profile.activation == HeadUnitProfile.Activation.SESSION_OR_INVITE
    val iap2Allowed = profile.allowsEndpoint(base.fromStartSession || retainIdentity, invite != null)
    // fallbackIndex cycles through the profile's ports: index 3 with two ports picks ports[1].
    val port = profile.ports[fallbackIndex % profile.ports.size]

    fun endpoint(
        inputAddresses: List<String>,
        inputPort: Int?
    ): Iap2SenderSession.CarPlayEndpoint {
        val addresses = EndpointHosts.candidates(inputAddresses)
        return base.copy(airPlayPort = inputPort ?: port, ipAddresses = addresses)
    }

    // A profile that disallows the endpoint gets no addresses, except for the listed BMW_MGU
    // handover models when a service with a valid port was announced.
    if (!iap2Allowed) {
        if (
            profile == HeadUnitProfile.BMW_MGU &&
            service != null &&
            advPort != null &&
            (discoveryHandoverModel == "MGU-72-P" || discoveryHandoverModel == "MGU-58-N")
        ) {
            return endpoint(listOf(service), advPort)
        }
        return endpoint(emptyList(), null)
    }

    if (retainIdentity && hosts.isNotEmpty() && sessionPort != null && !preferService) {
        return endpoint(hosts, sessionPort)
    }

    if (invite != null && profile.activation != HeadUnitProfile.Activation.DISCOVERY) {
        // The advertised port is used only if the service host is the invite host. The session
        // port is used if there are no session hosts or one of them is the invite host. Otherwise
        // the profile's fallback port applies.
        val invitePort = advPort?.takeIf { service.sameEndpointHost(invite) }
            ?: sessionPort?.takeIf { hosts.isEmpty() || hosts.any { it.sameEndpointHost(invite) } }
        return endpoint(listOf(invite), invitePort)
    }

    if (service != null && advPort != null) return endpoint(listOf(service), advPort)
    if (hosts.isNotEmpty()) return endpoint(hosts, sessionPort)
    if (service == null && invite == null) {
        // The gateway is used as-is, without candidate expansion.
        return base.copy(
            airPlayPort = sessionPort ?: profile.ports.first(),
            ipAddresses = listOfNotNull(gateway)
        )
    }
    // Hosts is always empty at this point because of the earlier return, so the session port is
    // used when valid.
    return endpoint(listOfNotNull(service, invite), if (hosts.isEmpty()) sessionPort else null)
}

private fun String?.sameEndpointHost(other: String?): Boolean {
    // Null on either side never matches.
    return this != null && other != null &&
        EndpointHosts.stripScope(this).equals(EndpointHosts.stripScope(other), ignoreCase = true)
}

internal fun invitationNetwork(
    profile: HeadUnitProfile,
    networks: List<Pair<Network, CarPlayNetwork.AccessPoint>>,
    saved: CarPlayNetwork.AccessPoint?,
    target: String,
    targetBluetoothConnected: Boolean
): Pair<Network, CarPlayNetwork.AccessPoint>? {
    // An exact match is the saved access point, or, for VW, a BSSID equal to target. Several exact
    // matches give null rather than a guess.
    if (!profile.reuseKnownHotspot) return null
    val exactMatches = networks.filter { (_, advertised) ->
        advertised == saved || (
            profile == HeadUnitProfile.VW &&
                advertised.bssid.equals(target, ignoreCase = true)
            )
    }
    if (exactMatches.isNotEmpty()) return exactMatches.singleOrNull()

    // Without an exact match, only a VW with a connected Bluetooth control link
    // may fall back to the single available network.
    return if (profile == HeadUnitProfile.VW && targetBluetoothConnected) {
        networks.singleOrNull()
    } else {
        null
    }
}

internal fun bluetoothHandoverHint(
    bond: SelectedCarBond.State,
    profile: HeadUnitProfile,
    active: Boolean,
    seen: Boolean
): String {
    // Bond problems take priority over the control link's state. The profile hint appears only
    // when the link is neither active nor seen, with default text if the hint is empty.
    if (bond == SelectedCarBond.State.ADAPTER_OFF) {
        return "请打开手机蓝牙，CarMode 会继续检查所选车机"
    }
    if (bond == SelectedCarBond.State.UNPAIRED) {
        return "系统未找到所选车机的配对记录，请在手机蓝牙设置中与该车机配对"
    }
    if (bond == SelectedCarBond.State.PAIRING) {
        return "正在等待系统完成与车机的配对"
    }
    if (active) return "已建立车机蓝牙控制连接，正在等待车机发送热点信息"
    if (seen) return "车机蓝牙控制连接已断开，正在等待重新连接"
    return profile.hint.ifEmpty { "请在车机的手机互联界面选择这台手机，并启动无线 CarPlay" }
}

internal fun hotspotWaitRemaining(
    start: Long,
    now: Long,
    progressAt: Long?
): Long {
    // A 180 s wait is extended to 20 s after the last progress, clamped to between 180 s and 200
    // s. For example, progress at 170 000 gives a deadline of 190 000, progress at 195 000 gives
    // 200 000, and progress at 10 000 gives 180 000.
    val initialDeadline = start + 180_000L
    val deadline = progressAt?.let {
        (it + 20_000L).coerceIn(initialDeadline, initialDeadline + 20_000L)
    } ?: initialDeadline
    return (deadline - now).coerceAtLeast(0L)
}
