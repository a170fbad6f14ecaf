/*
 * Whether a Bluetooth device offers the iAP2 accessory service: PRESENT or MISSING once known,
 * UNKNOWN while neither the cached UUIDs nor an SDP probe has answered. Iap2ServiceCache stores it
 * per address and Iap2BluetoothClient dials by it.
 */
package io.github.lantevik.cardeck.bt

enum class Iap2Service { PRESENT, MISSING, UNKNOWN }
