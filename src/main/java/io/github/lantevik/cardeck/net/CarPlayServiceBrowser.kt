/*
 * Discovers services of a given DNS-SD type on one Android Network, resolves each service it
 * finds, and publishes the latest result that passes accept as the endpoint. start registers a
 * discovery listener whose callbacks run on the main executor. onServiceFound stores a fresh token
 * per service name in pending and calls resolveWithRetry, and the resolve callback publishes its
 * result only if that token is still current. stop, resetCache, a failed start and onServiceLost
 * clear or drop entries, so late resolve results are discarded. Callers call start first, then
 * read endpoint or block in awaitEndpoint.
 */
package io.github.lantevik.cardeck.net

import android.content.Context
import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import io.github.lantevik.cardeck.CarPlayProtocolDiagnostics

/**
 * 用 Android 内置的 NSD (Network Service Discovery / DNS-SD) 在指定 [Network] 上发现并解析 AirPlay 服务。
 *
 * 注意：
 *  - 解析结果先交给 [accept] 判断，只有通过的才作为 [endpoint] 返回。
 *  - 解析遇到 FAILURE_ALREADY_ACTIVE 时会退避重试。
 */
class CarPlayServiceBrowser(
    private val context: Context,
    private val log: (String) -> Unit,
    private val accept: (NsdServiceInfo) -> Boolean = { true },
    private val network: Network,
    private val diagnostics: CarPlayProtocolDiagnostics = CarPlayProtocolDiagnostics(),
) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    // Non-null means discovery is active; callbacks compare themselves against it, so a listener
    // replaced by stop or start is ignored.
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    // 服务名 → 本次发现的令牌；解析结果只在令牌仍匹配时采用。
    private val pending = mutableMapOf<String, Any>()

    // Volatile because awaitEndpoint reads it from the waiting thread while callbacks write it
    // under the lock.
    @Volatile
    private var resolved: NsdServiceInfo? = null

    @Synchronized
    fun resetCache() {
        // Clearing pending invalidates every in-flight resolve, because their tokens no longer
        // match.
        pending.clear()
        resolved = null
    }

    fun endpoint(): NsdServiceInfo? = resolved

    /** 在 [timeoutMillis] 内等解析出的服务；命中返回，否则 null。 */
    fun awaitEndpoint(timeoutMillis: Long): NsdServiceInfo? {
        // Polls every 100 ms, so timeoutMillis = 1000 gives about ten checks; an interrupt ends
        // the wait early and returns whatever is resolved at that moment.
        val deadline = SystemClock.uptimeMillis() + timeoutMillis
        while (SystemClock.uptimeMillis() < deadline) {
            resolved?.let { return it }
            try {
                Thread.sleep(100)
            } catch (_: InterruptedException) {
                break
            }
        }
        return resolved
    }

    @Synchronized
    fun start(serviceType: String = AIRPLAY_TYPE) {
        // Only one discovery runs at a time; a second start only logs.
        if (discoveryListener != null) {
            log("NSD: 已在扫描中")
            return
        }
        log("NSD: 开始发现 $serviceType")
        val listener = createDiscoveryListener()
        // Set before discoverServices so that onStartDiscoveryFailed recognises this listener as
        // the current one.
        discoveryListener = listener
        try {
            nsdManager.discoverServices(
                serviceType,
                NsdManager.PROTOCOL_DNS_SD,
                network,
                context.mainExecutor,
                listener,
            )
        } catch (throwable: RuntimeException) {
            // Rolls state back so start can be called again, then rethrows.
            discoveryListener = null
            resetCache()
            throw throwable
        }
    }

    @Synchronized
    fun stop() {
        val listener = discoveryListener ?: return
        // Cleared first so callbacks still arriving from the old listener fail the identity check.
        discoveryListener = null
        resetCache()
        // Errors from stopServiceDiscovery are swallowed; local state is already reset.
        runCatching { nsdManager.stopServiceDiscovery(listener) }
        log("NSD: 停止发现")
    }

    private fun createDiscoveryListener() = object : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            synchronized(this@CarPlayServiceBrowser) {
                // A stale listener must not clear state that belongs to a newer discovery.
                if (discoveryListener !== this) return
                discoveryListener = null
                resetCache()
            }
            log("NSD: 发现启动失败 code=$errorCode")
        }
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            log("NSD: 停止失败 code=$errorCode")
        }
        override fun onDiscoveryStarted(serviceType: String) {}
        override fun onDiscoveryStopped(serviceType: String) {}

        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
            // A new object for each find; a later find of the same name overwrites it, so only the
            // newest resolve can publish.
            val token = Any()
            synchronized(this@CarPlayServiceBrowser) {
                if (discoveryListener !== this || serviceInfo.network != network) return
                pending[serviceInfo.serviceName] = token
            }
            log("NSD: 发现服务 (${serviceInfo.serviceType})，解析中…")
            resolveWithRetry(serviceInfo, token, attempts = 3)
        }

        override fun onServiceLost(serviceInfo: NsdServiceInfo) {
            synchronized(this@CarPlayServiceBrowser) {
                if (discoveryListener !== this || serviceInfo.network != network) return
                pending.remove(serviceInfo.serviceName)
                // Forgets the endpoint only when the lost service is the one that was published.
                if (resolved?.serviceName == serviceInfo.serviceName) resolved = null
            }
            log("NSD: 服务消失")
        }
    }

    /**
     * 解析；FAILURE_ALREADY_ACTIVE 时短暂退避重试。
     */
    private fun resolveWithRetry(serviceInfo: NsdServiceInfo, token: Any, attempts: Int) {
        val name = serviceInfo.serviceName
        synchronized(this) {
            // Skips the attempt if discovery was stopped, the service was lost, or a newer find
            // superseded it.
            if (pending[name] != token) return
        }
        val listener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                // Only FAILURE_ALREADY_ACTIVE is retried, on a new thread after 200 ms; with
                // attempts = 3 there are at most three resolve calls. Any other error is only
                // logged.
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE && attempts > 1) {
                    Thread {
                        Thread.sleep(200)
                        resolveWithRetry(serviceInfo, token, attempts - 1)
                    }.start()
                } else {
                    log("NSD: 解析失败 code=$errorCode")
                }
            }

            override fun onServiceResolved(info: NsdServiceInfo) {
                // Drops results for another network or another service name.
                if (info.network != network || info.serviceName != name) return
                val host = info.host?.hostAddress ?: "no-host"
                // accept runs before the lock is taken, so it also runs for results that the token
                // check then drops.
                val trusted = accept(info)
                synchronized(this@CarPlayServiceBrowser) {
                    // The token check lets the first matching result win and discards results that
                    // arrive after stop, reset or loss.
                    if (pending[name] != token) return
                    pending.remove(name)
                    // A rejected service still clears its pending entry but leaves any earlier
                    // endpoint in place.
                    if (trusted) resolved = info
                }
                log("NSD: OK -> $host:${info.port}${if (trusted) "" else "（非车机，忽略）"}")
                if (info.attributes.isNotEmpty()) {
                    // TXT values are decoded as UTF-8 with trailing NULs trimmed, and each one
                    // goes through diagnostics.field with its key before it is logged.
                    val txt = info.attributes.entries.joinToString(", ") { (k, v) ->
                        val value = v?.toString(Charsets.UTF_8)?.trimEnd('\u0000')
                        "$k=${diagnostics.field(k, value)}"
                    }
                    log("NSD: TXT $txt")
                }
            }
        }
        nsdManager.resolveService(serviceInfo, listener)
    }

    companion object {
        private const val TAG = "NSD"
        /**
         * The default type used by start.
         */
        const val AIRPLAY_TYPE = "_airplay._tcp"
        const val CARPLAY_CTRL_TYPE = "_carplay-ctrl._tcp"
    }
}
