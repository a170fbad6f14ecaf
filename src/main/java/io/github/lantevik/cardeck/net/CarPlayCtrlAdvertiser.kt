/*
 * Advertises a TCP control endpoint over DNS-SD on one chosen network and records connect invites
 * that peers send to it. ensureForNetwork decides whether the current registration can be kept or
 * must be rebuilt. start binds a listening socket to the network's local address, starts a daemon
 * accept thread and registers the service with a Bluetooth MAC as its id. Each accepted client is
 * handled on a background task that reads an HTTP head, stores a connect invite and answers with
 * an empty 200. Callers then check the stored invite with matchingInvite or inviteHost. All state
 * shared by the accept tasks, the NSD callbacks and the MAC repair task is guarded by this
 * object's monitor.
 */
package io.github.lantevik.cardeck.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import io.github.lantevik.cardeck.util.Bg
import io.github.lantevik.cardeck.util.DeviceIdentity
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * MIB3 CarPlay 的 control/sideband TCP 广播器：广播 `_carplay-ctrl._tcp`，
 * 并接收车机发来的 `/ctrl-int/1/connect` 邀请。
 */
class CarPlayCtrlAdvertiser(
    private val context: Context,
    private val log: (String) -> Unit,
    private val localBluetoothMac: (Boolean) -> String = { forceRefresh -> DeviceIdentity.bluetoothMac(context, forceRefresh) },
) {
    private val nsdManager =
        context.getSystemService(Context.NSD_SERVICE) as NsdManager

    // The network the socket is bound to and that matchingInvite compares against;
    // ensureForNetwork sets it and stop clears it.
    private var registeredNetwork: Network? = null
    private var registeredSsid: String? = null
    private var serverSocket: ServerSocket? = null
    private var activeListener: NsdManager.RegistrationListener? = null

    // Set to true as soon as registerService is called, not when the success callback arrives;
    // onRegistrationFailed and unregisterServiceOnly clear it.
    @Volatile private var registered = false
    // ensureForNetwork compares this with a fresh MAC lookup, so a changed MAC forces a new
    // registration. It is null while nothing is registered.
    @Volatile private var registeredWithMac: String? = null

    // Uses the uptime clock and feeds the FORCE_COOLDOWN_MILLIS check in ensureForNetwork.
    @Volatile private var registeredAtMillis = 0L
    // Holds only the latest invite: each connect request replaces the previous one.
    private var invite: CarPlayCtrlInvite? = null

    /** 当前收到的 ctrl invite 数量。 */
    @Volatile var inviteCount: Int = 0
        // Only handleClient increments it, and resetInviteCount zeroes it.
        private set

    // Returns the peer's host address string of the invite that matchingInvite accepts, or null.
    @Synchronized
    internal fun inviteHost(
        network: Network,
        properties: LinkProperties?,
        expectedId: String?,
        knownHosts: List<String>,
        bluetoothId: String,
        maxAgeMs: Long = 30_000L,
    ): String? {
        return matchingInvite(network, properties, expectedId, knownHosts, bluetoothId, maxAgeMs)?.peer?.hostAddress
    }

    /** 丢弃指定的 invite（仅当它仍是当前保存的 invite）。 */
    @Synchronized
    internal fun discardInvite(failed: CarPlayCtrlInvite) {
        // Uses identity comparison, so a newer invite that has since replaced the failed one is
        // kept.
        if (invite === failed) invite = null
    }

    // Returns null when there is no invite, when the network is not the registered one, or when
    // there are no link properties. Otherwise it works out whether the peer is on the local link
    // and lets the invite's candidate check decide. A non-null result returns the invite itself.
    @Synchronized
    internal fun matchingInvite(
        network: Network,
        properties: LinkProperties?,
        expectedId: String?,
        knownHosts: List<String>,
        bluetoothId: String,
        maxAgeMs: Long,
    ): CarPlayCtrlInvite? {
        val currentInvite = invite ?: return null
        if (network != registeredNetwork) return null
        val links = properties?.linkAddresses ?: return null
        val peerNotInterfaceRoute = links.none { it.address == currentInvite.peer }
        return links
            .takeIf { peerNotInterfaceRoute }
            ?.any { link ->
                link.address == currentInvite.local &&
                    link.prefixLength > 0 &&
                    IpPrefix(link.address, link.prefixLength).contains(currentInvite.peer)
            }
            .let { peerOnLocalLink ->
                currentInvite
                    .candidate(
                        SystemClock.elapsedRealtime(),
                        expectedId,
                        knownHosts,
                        peerOnLocalLink == true,
                        bluetoothId,
                        maxAgeMs,
                    )?.let { currentInvite }
            }
    }

    val isAdvertising: Boolean get() = registered

    /** 当前正在监听的 CTRL 本地端口；未启动时返回 -1。 */
    val port: Int get() = serverSocket?.localPort ?: -1

    // True only while the last registration used the placeholder id. It is false when nothing is
    // registered, because registeredWithMac is then null.
    val macPlaceholder: Boolean get() = registeredWithMac == DeviceIdentity.PLACEHOLDER_MAC

    /** 清零 invite 计数并丢弃已收到的 invite。 */
    @Synchronized
    fun resetInviteCount() {
        inviteCount = 0
        invite = null
    }

    /** 绑到车机 Network 并注册 mDNS。已注册且监听 socket 仍属于同一 Network 就直接复用。 */
    @Synchronized
    fun ensureForNetwork(
        ssid: String,
        refreshUninvitedMib3: Boolean = false,
        network: Network? = null,
    ): Boolean {
        // Uses the passed network if there is one, otherwise the last registered one, and returns
        // false when neither exists.
        val currentNetwork = network ?: registeredNetwork ?: return false
        val currentServerSocket = serverSocket
        val sameNetwork = currentNetwork == registeredNetwork && ssid == registeredSsid
        val localAddress = runCatching { localAddress(currentNetwork) }.getOrNull()
        // Same network but no local address: returns false without tearing down the current
        // registration.
        if (sameNetwork && localAddress == null) return false
        // The socket can be reused only when it is open and still bound to the network's current
        // local address.
        val socketStillBound = sameNetwork &&
            currentServerSocket != null &&
            !currentServerSocket.isClosed &&
            currentServerSocket.inetAddress == localAddress
        // Forces a new announcement when the caller asks for it, no invite has arrived, the MAC is
        // real, and at least 2000 ms have passed. For example, with registration at uptime 10_000,
        // no refresh happens at 11_500 (a gap of 1500), but one does at 12_100.
        val waitingInvite = refreshUninvitedMib3 &&
            inviteCount == 0 &&
            !macPlaceholder &&
            SystemClock.uptimeMillis() - registeredAtMillis >= FORCE_COOLDOWN_MILLIS
        if (registered && socketStillBound && !waitingInvite && registeredWithMac == localBluetoothMac(false)) return true
        if (registered) {
            val reason = when {
                !socketStillBound -> "监听地址或网络变化"
                waitingInvite -> "MIB3 等待邀请"
                else -> "服务信息变化"
            }
            log("CTRL: 重新注册 mDNS 广播（$reason）")
            // Removes only the NSD registration; the listening socket may still be reused below.
            unregisterServiceOnly()
        }
        // closeListener also resets the invite count and drops the stored invite.
        if (!socketStillBound) closeListener()
        registeredSsid = ssid
        registeredNetwork = currentNetwork
        // The ssid and network are stored before this check, so a later call without a network
        // argument targets them.
        localAddress ?: return false
        // Tries once more after 1.2 s. An interrupted sleep restores the interrupt flag and
        // returns false.
        if (start()) return true
        runCatching { Thread.sleep(1200) }.onFailure {
            Thread.currentThread().interrupt()
            return false
        }
        return start()
    }

    @Synchronized
    fun start(): Boolean {
        if (registered) return true
        return try {
            // Reuses an existing socket. Otherwise it binds an ephemeral port (0) with backlog 8
            // on the local address. With no registered network, requireNotNull throws, and the
            // catch below turns that into false.
            val socket = serverSocket ?: ServerSocket(0, 8, localAddress(requireNotNull(registeredNetwork))).also { newSocket ->
                serverSocket = newSocket
                Thread(
                    { acceptLoop(newSocket) },
                    "ctrl-accept",
                ).apply { isDaemon = true }.start()
            }
            // If the cached lookup returns the placeholder, one forced refresh is tried before
            // registering.
            var advertisedMac = localBluetoothMac(false)
            if (advertisedMac == DeviceIdentity.PLACEHOLDER_MAC) {
                advertisedMac = localBluetoothMac(true)
                log(
                    "CTRL: 蓝牙 MAC 解析为占位值，已强制重试" +
                        (if (advertisedMac == DeviceIdentity.PLACEHOLDER_MAC) "（系统未提供本机地址，车机可能无法发出邀请）" else "成功"),
                )
            }
            val info = NsdServiceInfo().apply {
                // 注册名固定为 "sender"。
                serviceName = SERVICE_NAME
                serviceType = SERVICE_TYPE
                network = registeredNetwork
                port = socket.localPort
                setAttribute("id", advertisedMac)
                setAttribute("srcvers", SENDER_SRCVERS)
            }
            // The listener is stored before registering, so the NSD callbacks and the repair task
            // can check by identity that they still belong to the current session.
            val listener = createListener()
            activeListener = listener
            nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
            registered = true
            registeredAtMillis = SystemClock.uptimeMillis()
            registeredWithMac = advertisedMac
            log(
                "CTRL: 已监听 :${socket.localPort}，广播 _carplay-ctrl._tcp" +
                    " name=$SERVICE_NAME id=$advertisedMac srcvers=$SENDER_SRCVERS" +
                    (if (advertisedMac == DeviceIdentity.PLACEHOLDER_MAC) "（占位 MAC：部分车机可能无法识别本机）" else ""),
            )
            // 占位 id 会让部分车机无法识别本机：后台继续重试，拿到真实 MAC 后重新注册。
            if (advertisedMac == DeviceIdentity.PLACEHOLDER_MAC) {
                // The listener is passed in as the session token that the repair task checks on
                // every attempt.
                Bg.run("ctrl-mac-repair") { repairPlaceholderMac(listener) }
            }
            true
        } catch (error: Exception) {
            log("CTRL: 启动失败 - ${error.message}")
            false
        }
    }

    // Prefers the first IPv4 link address and falls back to the first address of any family. It
    // throws IOException when the link properties or addresses are missing.
    private fun localAddress(network: Network): InetAddress {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        return connectivityManager.getLinkProperties(network)
            ?.linkAddresses
            ?.orEmpty()
            ?.let { links -> links.firstOrNull { it.address is Inet4Address } ?: links.firstOrNull() }
            ?.address
            ?: throw java.io.IOException("车机热点尚无本机地址")
    }

    /** 以占位 MAC（02:00:00:00:00:00）注册时，每 2 秒强制重试一次，最多约 30 秒；
     *  拿到真实 MAC 即交给 ensureForNetwork() 重新注册。 */
    private fun repairPlaceholderMac(owner: NsdManager.RegistrationListener) {
        // 15 attempts spaced 2 s apart, about 30 s in total. An interrupt ends the task silently.
        repeat(15) {
            try {
                Thread.sleep(2000)
            } catch (_: InterruptedException) {
                return
            }
            // Stops as soon as the registration has been replaced or unregistered, or no longer
            // uses the placeholder.
            val sameSession = synchronized(this@CarPlayCtrlAdvertiser) {
                activeListener === owner && registered && macPlaceholder
            }
            if (!sameSession) return
            // The lookup runs outside the lock, so the session is checked again under the lock
            // before re-registering.
            val mac = localBluetoothMac(true)
            if (mac == DeviceIdentity.PLACEHOLDER_MAC) return@repeat
            log("CTRL: 蓝牙 MAC 已解析为 $mac——重新注册 ctrl 广播（修复占位 id）")
            synchronized(this@CarPlayCtrlAdvertiser) {
                if (activeListener !== owner || !registered || !macPlaceholder) return
                // The monitor is reentrant, so calling the synchronized ensureForNetwork here is
                // allowed. If stop has cleared the ssid in the meantime, the task just returns.
                ensureForNetwork(registeredSsid ?: return)
            }
            return
        }
        log("CTRL: 30s 内未能解析真实蓝牙 MAC，车机可能无法按本机地址发出邀请")
    }

    // One loop runs per socket. When the socket is closed, accept throws, the loop closes the
    // socket and exits. Each client is handled on its own background task.
    private fun acceptLoop(owner: ServerSocket) {
        while (!owner.isClosed) {
            val client = try {
                owner.accept()
            } catch (_: Exception) {
                runCatching { owner.close() }
                return
            }
            Bg.run("ctrl-client") {
                handleClient(client, owner)
            }
        }
    }

    private fun handleClient(client: Socket, listener: ServerSocket) {
        val peerAddress = client.inetAddress?.hostAddress ?: "?"
        try {
            // A 10 s read timeout applies while the request head is read.
            client.soTimeout = 10_000
            val input = client.getInputStream().buffered()
            // 读到 CRLFCRLF 才往下走
            val rawHead = readUntilHeaderEnd(input)
            if (rawHead.isEmpty()) {
                log("CTRL: $peerAddress 连入但无请求（EOF）")
                return
            }
            val firstLine = rawHead.lineSequence().firstOrNull().orEmpty()
            // The path is the text between "GET " and the next space, with the query removed. For
            // example, "GET /ctrl-int/1/connect?a=1 HTTP/1.1" gives "/ctrl-int/1/connect".
            val isConnectRoute = firstLine.startsWith("GET ") &&
                firstLine.substringAfter("GET ").substringBefore(' ').substringBefore('?') ==
                "/ctrl-int/1/connect"
            val isControlProbe = firstLine.startsWith("GET /ctrl-int/")
            val requestKind = when {
                isConnectRoute -> "connect"
                isControlProbe -> "ctrl-int"
                else -> "other"
            }
            log("CTRL: $peerAddress request=$requestKind")

            if (isConnectRoute) {
                // The header name is matched case-insensitively, and the value is the trimmed text
                // after the first colon. It is null when the header is absent.
                val receiverId = rawHead.lineSequence().firstOrNull { line ->
                    line.substringBefore(':').trim()
                        .equals("AirPlay-Receiver-Device-ID", ignoreCase = true)
                }?.substringAfter(':')?.trim()
                synchronized(this@CarPlayCtrlAdvertiser) {
                    // A connection accepted on a socket that has since been replaced stores
                    // nothing. This return leaves handleClient without sending a response, and
                    // finally closes the client.
                    if (serverSocket !== listener) return
                    invite = CarPlayCtrlInvite(
                        client.localAddress,
                        client.inetAddress,
                        receiverId,
                        SystemClock.elapsedRealtime(),
                    )
                    inviteCount++
                    log("CTRL: 收到车机 ctrl 邀请，第 $inviteCount 次")
                }
            }

            val output = client.getOutputStream()
            val message = if (isControlProbe) "✓ 应答 ctrl-int 探测 200 OK" else "未识别的请求，按 200 空应答处理（后续实现按需细化）"
            log("CTRL: $message")
            // Every request, of whatever kind, gets the same empty 200 with Connection: close.
            val response = "HTTP/1.1 200 OK\r\n" +
                "Content-Length: 0\r\n" +
                "Connection: close\r\n\r\n"
            output.write(response.toByteArray(Charsets.US_ASCII))
            output.flush()
            // 应答后再短暂收取对端发来的字节，3 秒无数据即结束。
            client.soTimeout = 3_000
            val received = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            // Keeps reading until EOF, a read error or the 3 s timeout (SocketTimeoutException is
            // an IOException). The size check happens before each read, so the total can pass
            // 65_536 by up to one 4096-byte buffer.
            while (received.size() <= 65_536) {
                val read = try {
                    input.read(buffer)
                } catch (_: java.io.IOException) {
                    break
                }
                if (read < 0) {
                    break
                }
                received.write(buffer, 0, read)
            }
            if (received.size() > 0) {
                val body = received.toByteArray()
                // Only the first 64 bytes are written to the log, as lowercase hex.
                val hex = body.take(64).joinToString(" ") { "%02x".format(it.toInt() and 0xff) }
                log("CTRL: 应答后收到 ${body.size} 字节：$hex")
            }
            log("CTRL: $peerAddress 连接结束")
        } catch (e: java.io.IOException) {
            log("CTRL: $peerAddress 连接异常 - ${e.message}")
        } finally {
            runCatching { client.close() }
        }
    }

    /** 读到 `\r\n\r\n` 为止，最多读 16KB。 */
    private fun readUntilHeaderEnd(input: java.io.BufferedInputStream): String {
        // The whole buffer is decoded again after each chunk. ISO-8859-1 maps every byte to one
        // char, so decoding cannot fail. The 16_384 limit is checked before each read, so the
        // result can pass it by up to 2048 bytes. On EOF, error or the limit, the partial text is
        // returned, which is empty when the peer sends nothing.
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(2048)
        while (out.size() < MAX_HEAD_BYTES) {
            val r = try {
                input.read(chunk)
            } catch (_: java.io.IOException) {
                break
            }
            if (r < 0) break
            out.write(chunk, 0, r)
            val text = out.toString("ISO-8859-1")
            if (text.contains("\r\n\r\n")) return text
        }
        return out.toString("ISO-8859-1")
    }

    /** 只反注册 NSD 广播、保留 TCP 监听 socket，供重注册时复用。 */
    @Synchronized
    private fun unregisterServiceOnly() {
        registered = false
        registeredWithMac = null
        // Unregistration errors are ignored, so the flags are always cleared.
        activeListener?.let { runCatching { nsdManager.unregisterService(it) } }
        activeListener = null
    }

    @Synchronized
    fun stop() {
        // Clearing the network and ssid means ensureForNetwork returns false until a network is
        // passed in again.
        unregisterServiceOnly()
        registeredSsid = null
        registeredNetwork = null
        closeListener()
        log("CTRL: 已停止")
    }

    private fun closeListener() {
        // Closing the socket makes the accept thread's accept throw, which ends that thread.
        runCatching { serverSocket?.close() }
        serverSocket = null
        // Callers already hold the monitor, and resetInviteCount re-enters it.
        resetInviteCount()
    }

    private fun createListener(): NsdManager.RegistrationListener =
        object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                log("CTRL: mDNS 注册成功 ${serviceInfo.serviceName}")
            }

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                synchronized(this@CarPlayCtrlAdvertiser) {
                    // Failure callbacks from a listener that is no longer current are ignored, so
                    // they cannot clear a newer registration.
                    if (activeListener !== this) return
                    registered = false
                }
                log("CTRL: mDNS 注册失败 code=$errorCode（下次会话自动重试）")
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) = Unit

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
        }

    companion object {
        private const val TAG = "CTRL"
        private const val SERVICE_NAME = "sender"
        /** 广播的 mDNS 服务类型。 */
        const val SERVICE_TYPE = "_carplay-ctrl._tcp"

        /** mDNS TXT 中固定的 srcvers 值。 */
        private const val SENDER_SRCVERS = "950.7.1"
        /** 请求头最多读取的字节数。 */
        private const val MAX_HEAD_BYTES = 16_384
        /** 等待邀请时重新注册广播的最小间隔。 */
        private const val FORCE_COOLDOWN_MILLIS = 2_000L

        /**
         * These accessors expose the advertised constants to tests.
         */
        internal fun advertisedSrcversForTest(): String = SENDER_SRCVERS

        internal fun advertisedServiceNameForTest(): String = SERVICE_NAME

        internal fun advertisedServiceTypesForTest(): List<String> = listOf(SERVICE_TYPE)
    }
}
