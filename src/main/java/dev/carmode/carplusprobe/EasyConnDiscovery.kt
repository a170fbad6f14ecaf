/*
 * Finds an EasyConn receiver the phone can reach and returns it as an EasyConnEndpoint. find
 * gathers candidate local IPv4 links and then tries sources in order: a manual address, a
 * remembered peer, a DNS-SD announcement, the default gateway, and finally a parallel subnet scan.
 * It stops at the first candidate whose reachable() succeeds. Every host passes through
 * Link.endpoint, so only addresses inside a collected prefix are returned. Finds from an
 * announcement, the gateway or the scan are saved with remember, and a shared lock lets only one
 * discovery run at a time.
 */
package dev.carmode.carplusprobe

import android.content.Context
import android.net.ConnectivityManager
import android.net.InetAddresses
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

object EasyConnDiscovery {
    /**
     * Only numeric literals parse, and a parse failure or an IPv6 result gives null, so callers
     * can pass free-form text such as a manual entry or a stored value.
     */
    fun ipv4(text: String): Inet4Address? =
        runCatching {
            InetAddresses.parseNumericAddress(text) as? Inet4Address
        }.getOrNull()

    /**
     * find throws this with a user-facing message when it has no usable network or finds no
     * receiver.
     */
    class ReceiverUnavailable(message: String) : IOException(message)

    /**
     * network is null for links read directly from NetworkInterface in hotspot mode, and
     * discoverServices then searches without a network filter.
     */
    private data class Link(val network: Network?, val local: Inet4Address, val prefix: IpPrefix) {
        fun endpoint(host: Inet4Address?, port: Int): EasyConnEndpoint? =
            if (host != null && port in 1..65535 && host != local && !host.isLoopbackAddress && !host.isMulticastAddress && !host.isAnyLocalAddress && prefix.contains(host)) {
                EasyConnEndpoint(network, local, InetSocketAddress(host, port))
            } else {
                null
            }

        fun scan(): EasyConnEndpoint? {
            // Scans only private addresses with prefixes of at most 30 bits, and only the fourth
            // octet is varied below.
            if (!local.isSiteLocalAddress || prefix.prefixLength !in 1..30) return null
            val bytes = local.address
            val suffixes = EasyConnWire.scanSuffixes(bytes[3].toInt() and 255, prefix.prefixLength)
            if (suffixes.isEmpty()) return null
            // Probe every candidate host in parallel; the first reachable one wins.
            val tasks = suffixes.map { suffix ->
                Callable<EasyConnEndpoint> {
                    // Each task clones the bytes so it edits its own copy of the local address.
                    val peer = bytes.clone().also { octets -> octets[3] = suffix.toByte() }
                    val endpoint = endpoint(InetAddress.getByAddress(peer) as Inet4Address, EasyConnWire.INVITE)
                    // Throwing marks this suffix as failed, so invokeAny waits for the remaining
                    // tasks.
                    if (endpoint == null || !endpoint.reachable()) throw IOException()
                    endpoint
                }
            }
            // Uses at most 12 threads. tasks is non-empty here, so the pool size is at least 1.
            val pool = Executors.newFixedThreadPool(minOf(12, tasks.size))
            // invokeAny throws ExecutionException only when every task failed, which becomes null
            // here. shutdownNow interrupts probes still running after a winner is found.
            return try { pool.invokeAny(tasks) } catch (e: ExecutionException) { null } finally { pool.shutdownNow() }
        }
    }

    /**
     * lockInterruptibly lets a waiting caller be cancelled by interrupt, and the outer finally
     * always unlocks.
     */
    private val discoveryLock = ReentrantLock()

    fun find(context: Context, source: SourceProfile, manual: String, report: (String) -> Unit): EasyConnEndpoint {
        discoveryLock.lockInterruptibly()
        try {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val phoneHotspot = source.supportsPhoneHotspot()
            // With hotspot support any Wi-Fi transport qualifies. Otherwise VPN and Wi-Fi Direct
            // networks are skipped, and the interface must pass allowsEasyConnInterface and carry
            // an IPv4 address.
            val wifi = manager.allNetworks.firstOrNull { network ->
                val caps = manager.getNetworkCapabilities(network) ?: return@firstOrNull false
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return@firstOrNull false
                if (phoneHotspot) return@firstOrNull true
                val properties = manager.getLinkProperties(network) ?: return@firstOrNull false
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P) &&
                    ProjectionAddresses.allowsEasyConnInterface(properties.interfaceName, true, phoneHotspot) &&
                    properties.linkAddresses.any { it.address is Inet4Address }
            }
            val properties = wifi?.let(manager::getLinkProperties)
            val links = mutableListOf<Link>()
            if (phoneHotspot) {
                // Other up interfaces that pass the filter contribute their private IPv4
                // addresses. The Wi-Fi interface is skipped here because its addresses are added
                // below with its Network attached.
                NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().forEach { nic ->
                    if (nic.name == properties?.interfaceName || !nic.isUp || !ProjectionAddresses.allowsEasyConnInterface(nic.name, false, phoneHotspot)) return@forEach
                    nic.interfaceAddresses.forEach { address ->
                        val inet = address.address as? Inet4Address
                        if (inet?.isSiteLocalAddress == true && address.networkPrefixLength.toInt() in 1..30) {
                            links.add(Link(null, inet, IpPrefix(inet, address.networkPrefixLength.toInt())))
                        }
                    }
                }
            }
            properties?.linkAddresses.orEmpty().forEach { address ->
                val local = address.address as? Inet4Address ?: return@forEach
                links.add(Link(wifi, local, IpPrefix(local, address.prefixLength)))
            }
            // With no links, the message names the cause: Wi-Fi switched off, no usable Wi-Fi, or
            // no usable LAN in hotspot mode.
            if (links.isEmpty()) {
                val cause = when {
                    !phoneHotspot && !context.getSystemService(WifiManager::class.java).isWifiEnabled -> "手机 Wi-Fi 已关闭。"
                    !phoneHotspot -> "当前没有可用于亿连的 Wi-Fi 连接。"
                    else -> "当前没有可用于亿连的局域网连接。"
                }
                throw ReceiverUnavailable(cause + RefineContent.easyConnNetworkHint(source))
            }
            val preferences = context.getSharedPreferences("easyconn-discovery", Context.MODE_PRIVATE)
            // A manual entry that is not IPv4 or lies outside every prefix is ignored rather than
            // rejected.
            val manualEndpoint = manual.takeIf(String::isNotEmpty)?.let { findEndpoint(links, ipv4(it), EasyConnWire.INVITE) }
            if (manualEndpoint?.reachable() == true) return manualEndpoint

            // Previously found peers are stored per local address as "host:port".
            links.forEach { link ->
                val remembered = preferences.getString(link.local.hostAddress, null)?.split(':') ?: return@forEach
                val peer = ipv4(remembered.first())
                val port = remembered.last().toIntOrNull() ?: return@forEach
                val endpoint = link.endpoint(peer, port)
                // A remembered peer equal to the manual endpoint is skipped because that endpoint
                // was already probed.
                if (endpoint != null && endpoint != manualEndpoint && endpoint.reachable()) {
                    report("已重新找到上次的亿连车机")
                    return endpoint
                }
            }

            // Multicast reception is held only while the mDNS search runs, and finally releases it
            // even on failure.
            val multicast = context.getSystemService(WifiManager::class.java).createMulticastLock("CarMode:EasyConn")
            multicast.acquire()
            val advertised = try {
                discoverServices(
                    context,
                    if (links.any { it.network == null }) null else wifi,
                    { host, port -> findEndpoint(links, host, port) },
                    report,
                )
            } catch (e: IllegalStateException) {
                // An IllegalStateException from discovery counts as no announcement, so the
                // gateway and scan steps still run.
                null
            } finally {
                multicast.release()
            }
            if (advertised?.reachable() == true) {
                report("已通过服务公告找到亿连车机")
                remember(context, advertised)
                return advertised
            }

            // Uses the gateway of the first default route that falls inside a link prefix, on port
            // 10930.
            val gateway = properties?.routes?.firstNotNullOfOrNull { route ->
                if (!route.isDefaultRoute) return@firstNotNullOfOrNull null
                findEndpoint(links, route.gateway as? Inet4Address, EasyConnWire.INVITE)
            }
            if (gateway?.reachable() == true) {
                remember(context, gateway)
                return gateway
            }

            // Links are scanned in collection order, so hotspot links come before Wi-Fi addresses.
            links.forEach { link ->
                report("正在${if (link.network == null) "手机热点" else "Wi-Fi"}自动查找亿连车机")
                link.scan()?.let {
                    report("已在${if (link.network == null) "手机热点" else "Wi-Fi"}找到亿连连接端口")
                    remember(context, it)
                    return it
                }
            }
            throw ReceiverUnavailable("未在当前网络找到亿连车机。请打开车机的亿连无线连接页，并确认手机与车机在同一局域网。")
        } finally {
            discoveryLock.unlock()
        }
    }

    /**
     * The first link whose prefix accepts the host and port wins. The result is null when host is
     * null or no link accepts it.
     */
    private fun findEndpoint(links: List<Link>, host: Inet4Address?, port: Int) =
        links.firstNotNullOfOrNull { it.endpoint(host, port) }

    /**
     * Keyed by local address so each network keeps its own peer. The value is stored as host:port,
     * which find splits on ':' when reading it back.
     */
    fun remember(context: Context, endpoint: EasyConnEndpoint) {
        context.getSharedPreferences("easyconn-discovery", Context.MODE_PRIVATE).edit()
            .putString(endpoint.local.hostAddress, "${endpoint.peer.address.hostAddress}:${endpoint.peer.port}")
            .apply()
    }

    /**
     * Browses _EasyConn._tcp, restricted to network when it is non-null, and waits up to 4 seconds
     * for the first resolved service that endpointFor accepts. Callbacks run on other threads, so
     * found is written and read under the latch monitor.
     */
    private fun discoverServices(
        context: Context,
        network: Network?,
        endpointFor: (Inet4Address?, Int) -> EasyConnEndpoint?,
        report: (String) -> Unit,
    ): EasyConnEndpoint? {
        val manager = context.getSystemService(NsdManager::class.java)
        val latch = CountDownLatch(1)
        var found: EasyConnEndpoint? = null
        val discovery = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                report("启动发现失败 code=$errorCode")
                latch.countDown()
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) { report("开始查找 $serviceType") }
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceFound(service: NsdServiceInfo) {
                // Announcements tagged with a different network are dropped, while untagged ones
                // are kept.
                if (network != null && service.network != null && service.network != network) return
                report("收到亿连服务公告")
                manager.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(service: NsdServiceInfo, errorCode: Int) { report("解析公告失败 code=$errorCode") }
                    override fun onServiceResolved(service: NsdServiceInfo) {
                        if (network != null && service.network != null && service.network != network) return
                        // The TXT ip attribute is decoded as UTF-8 with trailing NUL characters
                        // trimmed. It is used only when no resolved host address is accepted.
                        val advertisedIp = service.attributes["ip"]?.toString(Charsets.UTF_8)?.trimEnd('\u0000')
                        // From API 34 all resolved host addresses are tried, and earlier versions
                        // try only the single host.
                        val endpoint = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) service.hostAddresses else listOfNotNull(service.host))
                            .firstNotNullOfOrNull { endpointFor(it as? Inet4Address, service.port) }
                            ?: endpointFor(advertisedIp?.let(::ipv4), service.port)
                            ?: return
                        synchronized(latch) {
                            // Keeps the first accepted endpoint. Later resolutions only count down
                            // an already-open latch.
                            if (found == null) found = endpoint
                            report("已解析车机公告 port=${service.port}")
                            latch.countDown()
                        }
                    }
                })
            }
            override fun onServiceLost(service: NsdServiceInfo) {}
        }
        try {
            if (network == null) manager.discoverServices("_EasyConn._tcp", NsdManager.PROTOCOL_DNS_SD, discovery)
            else manager.discoverServices("_EasyConn._tcp", NsdManager.PROTOCOL_DNS_SD, network, context.mainExecutor, discovery)
            // The wait ends at the first accepted service, at a start failure, or after 4 seconds.
            // The timeout result is ignored.
            latch.await(4, TimeUnit.SECONDS)
            return synchronized(latch) { found }
        } finally {
            // Stopping can throw if discovery never started, so that failure is ignored.
            runCatching { manager.stopServiceDiscovery(discovery) }
        }
    }
}
