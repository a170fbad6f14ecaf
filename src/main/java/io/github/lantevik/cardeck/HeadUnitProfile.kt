/*
 * The head-unit family chosen for a car, stored per car by TargetDevicePrefs under its id. Each
 * entry fixes how the phone meets that family: the order of screen and audio streams
 * (CarPlayStreamActivation), whether the phone dials the car over Bluetooth or waits for it
 * (Iap2BluetoothClient), how a receiver is found and which ports and hosts may be tried
 * (profileEndpoint, invitationNetwork), and the hint shown while nothing is connected.
 */
package io.github.lantevik.cardeck

enum class HeadUnitProfile(
    val id: String,
    val media: Media,
    val bluetooth: Bluetooth,
    val activation: Activation,
    /** AirPlay ports tried in turn after a failed connection; never empty. */
    val ports: List<Int>,
    /** May join a hotspot the phone already knows instead of waiting for fresh credentials. */
    val reuseKnownHotspot: Boolean,
    /** May release the car's Bluetooth audio profiles so a dial can reach its iAP2 service. */
    val allowAudioRelease: Boolean,
    /** Status text while no control link is up; empty means the general text. */
    val hint: String,
) {
    /** Any car: dial over Bluetooth, adaptive stream order, generic endpoint selection. */
    AUTO("auto", Media.ADAPTIVE, Bluetooth.OUTBOUND, Activation.SESSION_OR_INVITE, listOf(7000), false, true, ""),

    /** VW group: the car's hotspot BSSID is its Bluetooth address, so a known hotspot is reused. */
    VW("vw", Media.ADAPTIVE, Bluetooth.OUTBOUND, Activation.SESSION_OR_INVITE, listOf(7000), true, true, ""),

    /**
     * BMW MGU: the car connects to the phone and proves itself in the session start; without it,
     * only the MGU-72-P / MGU-58-N handover through an announced service gives an endpoint.
     */
    BMW_MGU(
        "bmw_mgu", Media.ADAPTIVE, Bluetooth.INBOUND_THEN_ONCE, Activation.DISCOVERY, listOf(7000), false, false,
        "请在车机的移动设备设置中选择这台手机并连接 CarPlay，手机会等待车机连入",
    );

    enum class Media { ADAPTIVE, SCREEN_FIRST, AUDIO_FIRST, SESSION_FIRST, VIDEO_ONLY }

    /** OUTBOUND dials the car; INBOUND never dials; INBOUND_THEN_ONCE allows one guarded dial. */
    enum class Bluetooth { OUTBOUND, INBOUND, INBOUND_THEN_ONCE }

    /** SESSION_OR_INVITE trusts the session start and invitations; DISCOVERY relies on the announced service. */
    enum class Activation { SESSION_OR_INVITE, DISCOVERY }

    /** Whether the endpoint the iAP2 session reports may be dialled. */
    fun allowsEndpoint(fromStartSession: Boolean, invited: Boolean): Boolean =
        this != BMW_MGU || fromStartSession

    companion object {
        /** AUTO for no stored id or an unknown one. */
        fun fromId(id: String?): HeadUnitProfile = entries.firstOrNull { it.id == id } ?: AUTO
    }
}
