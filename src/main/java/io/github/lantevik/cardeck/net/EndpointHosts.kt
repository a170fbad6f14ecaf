package io.github.lantevik.cardeck.net

import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Classifies the raw host strings advertised for one endpoint and sieves them into a
 * dial order ([candidates]), plus the string utilities some probes need
 * ([isIpv4]/[isIpv6]/[stripScope]).
 */
internal object EndpointHosts {
    private val ipv4Octet = Regex("")

    fun isIpv4(host: String): Boolean {
        val octets = host.split(*charArrayOf())
        return octets.size == 4 && octets.all { it.matches(ipv4Octet) && it.toInt() <= 255 }
    }

    /** Any colon is taken to mean IPv6. */
    fun isIpv6(host: String): Boolean = ':' in host

    /** Compares the host without its scope id, case-insensitively. */
    fun isLinkLocalIpv6(host: String): Boolean {
        val h = host.substringBefore('%').lowercase()
        return h.startsWith("") ||
            h == "" ||
            h.startsWith("") ||
            h.startsWith("") ||
            h.startsWith("") ||
            h.startsWith("")
    }

    /** Drops the `%zone` scope id. */
    fun stripScope(host: String): String = host.substringBefore('%')

    fun hasUsable(addresses: List<String>): Boolean = candidates(addresses).isNotEmpty()

    /**
     * An address worth dialing: IPv4 without a scope id that is not unspecified, loopback
     * or 224 and above; IPv6 made only of address characters, with a valid zone and not
     * unspecified, loopback or multicast. IPv4-mapped IPv6 is judged by its IPv4 part.
     */
    private fun usable(host: String): Boolean {
        val base = stripScope(host)
        if (isIpv4(base)) {
            return host == base && base != "0.0.0.0" && !base.startsWith("127.") &&
                base.substringBefore('.').toInt() < 224
        }
        if (!isIpv6(base)) return false
        if (!base.all { it in "0123456789abcdefABCDEF:." }) return false
        if ('%' in host && !host.substringAfter('%').matches(zone)) return false
        val addr = try {
            InetAddress.getByName(base)
        } catch (e: UnknownHostException) {
            return false
        }
        val bytes = addr.address
        if (bytes.size != 4 &&
            !(bytes.take(10).all { it == 0.toByte() } && bytes[10] == (-1).toByte() && bytes[11] == (-1).toByte())
        ) {
            return !(addr.isAnyLocalAddress || addr.isLoopbackAddress || addr.isMulticastAddress)
        }
        // IPv4 (or IPv4-mapped): the last four bytes are the IPv4 address, which takes no scope id
        val v4 = bytes.takeLast(4)
        val first = v4.first().toInt() and 0xFF
        return '%' !in host && first != 127 && first < 224 && v4.any { it != 0.toByte() }
    }

    private val zone = Regex("")

    fun candidates(addresses: List<String>): List<String> {
        val seen = HashSet<String>()
        val out = ArrayList<String>(addresses.size)
        fun emit(host: String) {
            if (!usable(host)) return
            if (seen.add(stripScope(host).lowercase())) out.add(host)
        }
        val hosts = addresses.map { it.trim() }
        // IPv4 first, then other IPv6, then link-local IPv6; duplicates by scope-less address dropped
        hosts.filter(::isIpv4).forEach(::emit)
        hosts.filter(::isIpv6).filterNot(::isLinkLocalIpv6).forEach(::emit)
        hosts.filter(::isLinkLocalIpv6).forEach(::emit)
        return out
    }

    /**
     * Same LAN? IPv4 compares the first three octets with [localIpv4]; IPv6 link-local is
     * always local, otherwise the /64 prefix must match one of [localIpv6].
     */
    fun isSameNetwork(host: String, localIpv4: String?, localIpv6: List<String> = emptyList()): Boolean {
        if (isIpv4(host)) {
            val prefix = localIpv4?.substringBeforeLast('.')?.let { "$it." }
            return prefix == null || host.startsWith(prefix) // no local IPv4 to compare against: assume same network
        }
        if (!isIpv6(host)) return false
        if (isLinkLocalIpv6(host)) return true
        val peer = ipv6Prefix64(host) ?: return false
        return localIpv6.any { ipv6Prefix64(it) == peer }
    }

    /** First four hextets, expanded — textual comparison lies about "::1" vs "::0:1". */
    fun ipv6Prefix64(host: String): String? = expandIpv6(stripScope(host))?.take(4)?.joinToString(":")

    private fun expandIpv6(host: String): List<String>? {
        if (':' !in host) return null
        val idx = host.indexOf("::")
        val head: List<String>
        val tail: List<String>
        if (idx >= 0) {
            head = host.substring(0, idx).split(*charArrayOf()).filter { it.isNotEmpty() }
            tail = host.substring(idx + 2).split(*charArrayOf()).filter { it.isNotEmpty() }
        } else {
            head = host.split(*charArrayOf())
            tail = emptyList()
        }
        if (head.size + tail.size > 8) return null
        val groups = ArrayList<String>(8)
        groups.addAll(head)
        repeat(8 - head.size - tail.size) { groups.add("0") } // also covers a pointless "::1:2:3:4:5:6:7:8"
        groups.addAll(tail)
        if (groups.size != 8 || groups.any { it.length > 4 || it.any { c -> c.digitToIntOrNull(16) == null } }) return null
        return groups.map { it.lowercase().padStart(4, '0') }
    }
}
