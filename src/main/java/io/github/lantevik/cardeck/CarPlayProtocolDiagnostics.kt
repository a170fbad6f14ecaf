/*
 * Turns protocol values and log lines into log-safe text: field masks known sensitive keys and
 * recurses into maps and lists, while detail cleans whole lines. Both fall back to privateText,
 * which blanks any text containing the current SSID or car name and otherwise masks MAC-style
 * addresses. The SSID is re-read on every call.
 */
package io.github.lantevik.cardeck

/** 保留协议诊断，同时把设备、密钥和随机地址从日志中移除。 */
class CarPlayProtocolDiagnostics(
    private val carName: String = "",
    private val currentSsid: () -> String? = { null },
) {
    fun field(key: Any?, value: Any?): String {
        if (value == null) return "null"
        // Keys compare case-insensitively, so "DeviceName" and "devicename" are masked alike.
        val label = key.toString().lowercase()
        return when (label) {
            "name",
            "friendlyname",
            "devicename",
            "servicename" -> "[车机]"
            "ssid",
            "hotspotname" -> "[车机热点]"
            "bssid",
            "mac",
            "deviceid",
            "bluetoothaddress" -> "[设备地址]"
            "password",
            "psk",
            "passphrase",
            "pi",
            "pk" -> "[已隐藏]"
            else -> when (value) {
                is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${field(it.key, it.value)}" }
                is List<*> -> value.joinToString(", ", "[", "]") { field(key, it) }
                is ByteArray -> "data(${value.size}B)"
                is String -> textField(label, value)
                else -> value.toString()
            }
        }
    }

    /** 处理字符串字段：型号和厂商中出现车机名或热点名时整体隐藏，已知音频类型原样保留。 */
    private fun textField(label: String, value: String): String = when (label) {
        "model",
        "manufacturer" -> {
            val knownNames = listOf(carName, currentSsid()).filterNotNull()
            // Empty names are ignored, and a one-character name hides only an exact match, so
            // carName "A" leaves model "A6" visible.
            if (knownNames.any { it.isNotEmpty() && (value == it || it.length > 1 && value.contains(it)) }) {
                "[已隐藏]"
            } else {
                address.replace(value, "[设备地址]")
            }
        }
        "audiotype" -> value.takeIf { it in audioTypes } ?: privateText(value)
        else -> privateText(value)
    }

    private fun privateText(text: String): String {
        val ssid = currentSsid()
        return when {
            // The SSID is checked before the car name, and either match replaces the whole text,
            // not just the name.
            !ssid.isNullOrEmpty() && ssid in text -> "[车机热点]"
            carName.isNotEmpty() && carName in text -> "[车机]"
            else -> address.replace(text, "[设备地址]")
        }
    }

    fun detail(line: String, hotspotReceived: Boolean): String {
        val prefixLength = when {
            line.startsWith("LINK closed: ") -> "LINK closed: ".length
            " - " in line -> line.indexOf(" - ") + 3
            else -> -1
        }
        // For "LINK closed: timeout" the 13-character prefix is kept and only "timeout" goes
        // through privateText; lines with neither marker skip the name check.
        val base = if (prefixLength < 0) {
            line
        } else {
            line.take(prefixLength) + privateText(line.substring(prefixLength))
        }
        // Addresses are masked again across the full line, which covers any in the kept prefix.
        val redacted = address.replace(base, "[设备地址]")
        return if (line.startsWith("LINK closed")) "$redacted hotspotReceived=$hotspotReceived" else redacted
    }

    private companion object {
        val audioTypes = setOf("media", "compatibility", "default", "alert", "telephony", "speechRecognition")
        /**
         * Matches six colon-separated hex pairs in either case, but not when more hex digits
         * border them.
         */
        val address = Regex("""(?i)(?<![0-9a-f])(?:[0-9a-f]{2}:){5}[0-9a-f]{2}(?![0-9a-f])""")
    }
}
