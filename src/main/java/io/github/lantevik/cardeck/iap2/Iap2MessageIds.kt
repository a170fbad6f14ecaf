/*
 * Lists two-byte message IDs for the control session and maps them to readable names for logs.
 * nameOf covers only part of the list. The device update IDs and the MFI IDs fall through to the
 * hex branch, so nameOf(0x4E0B) returns "0x4E0B". IDs are plain Ints with no range check.
 */
package io.github.lantevik.cardeck.iap2

/**
 * Control Session message IDs relevant to CarPlay identification and
 * the wireless link bootstrap.
 */
object Iap2MessageIds {

    /**
     * The identification IDs run consecutively from 0x1D00 to 0x1D03.
     */
    const val START_IDENTIFICATION = 0x1D00
    const val IDENTIFICATION_INFORMATION = 0x1D01
    const val IDENTIFICATION_ACCEPTED = 0x1D02
    const val IDENTIFICATION_REJECTED = 0x1D03
    const val START_NOW_PLAYING_UPDATES = 0x5000
    const val START_ROUTE_GUIDANCE_UPDATES = 0x5200
    /**
     * The HID IDs run from 0x6800 to 0x6803, with start and stop at the two ends.
     */
    const val START_HID = 0x6800
    const val DEVICE_HID_REPORT = 0x6801
    const val ACCESSORY_HID_REPORT = 0x6802
    const val STOP_HID = 0x6803
    const val START_CALL_STATE_UPDATES = 0x4154
    const val START_POWER_UPDATES = 0xAE00
    const val START_COMMUNICATIONS_UPDATES = 0x4157
    const val DEVICE_INFORMATION_UPDATE = 0x4E09
    const val DEVICE_UUID_UPDATE = 0x4E0C
    const val REQUEST_ACCESSORY_WIFI_CONFIGURATION = 0x5702
    const val DEVICE_TIME_UPDATE = 0x4E0B
    const val DEVICE_LANGUAGE_UPDATE = 0x4E0A

    /**
     * The MFI authentication IDs run consecutively from 0xAA00 to 0xAA05, and none has a nameOf
     * label.
     */
    const val MFI_REQUEST_CERTIFICATE = 0xAA00
    const val MFI_CERTIFICATE = 0xAA01
    const val MFI_REQUEST_CHALLENGE = 0xAA02
    const val MFI_RESPONSE = 0xAA03
    const val MFI_AUTHENTICATION_FAILED = 0xAA04
    const val MFI_AUTHENTICATION_SUCCEEDED = 0xAA05

    const val CARPLAY_AVAILABILITY = 0x4300
    /**
     * Open and close are 0xEA00 and 0xEA01, with status at 0xEA03. nameOf labels them
     * StartEASession and StopEASession rather than by their constant names.
     */
    const val EA_OPEN_SESSION = 0xEA00
    const val CARPLAY_START_SESSION = 0x4301
    const val EA_CLOSE_SESSION = 0xEA01

    const val EA_SESSION_STATUS = 0xEA03

    const val ACCESSORY_WIFI_CONFIGURATION = 0x5703
    const val DEVICE_TRANSPORT_IDENTIFIER = 0x4E0E
    const val WIRELESS_CARPLAY_UPDATE = 0x4E0D

    /** Human-readable label. Unknown IDs render as hex. */
    fun nameOf(messageId: Int): String = when (messageId) {
        START_IDENTIFICATION -> "StartIdentification"
        IDENTIFICATION_INFORMATION -> "IdentificationInformation"
        IDENTIFICATION_ACCEPTED -> "IdentificationAccepted"
        IDENTIFICATION_REJECTED -> "IdentificationRejected"
        START_NOW_PLAYING_UPDATES -> "StartNowPlayingUpdates"
        START_ROUTE_GUIDANCE_UPDATES -> "StartRouteGuidanceUpdates"
        START_HID -> "StartHID"
        STOP_HID -> "StopHID"
        DEVICE_HID_REPORT -> "DeviceHIDReport"
        ACCESSORY_HID_REPORT -> "AccessoryHIDReport"
        START_CALL_STATE_UPDATES -> "StartCallStateUpdates"
        START_POWER_UPDATES -> "StartPowerUpdates"
        START_COMMUNICATIONS_UPDATES -> "StartCommunicationsUpdates"
        CARPLAY_AVAILABILITY -> "CarPlayAvailability"
        EA_OPEN_SESSION -> "StartEASession"
        EA_CLOSE_SESSION -> "StopEASession"
        CARPLAY_START_SESSION -> "CarPlayStartSession"
        EA_SESSION_STATUS -> "EASessionStatus"
        REQUEST_ACCESSORY_WIFI_CONFIGURATION -> "RequestAccessoryWiFiConfiguration"
        ACCESSORY_WIFI_CONFIGURATION -> "AccessoryWiFiConfiguration"
        DEVICE_TRANSPORT_IDENTIFIER -> "DeviceTransportIdentifier"
        // Any ID not matched here, including values above 0xFFFF, goes to the fallback. The
        // fallback pads to at least four uppercase hex digits, unlike HexIdFormatter's lowercase.
        WIRELESS_CARPLAY_UPDATE -> "WirelessCarPlayUpdate"
        else -> "0x%04X".format(messageId)
    }
}
