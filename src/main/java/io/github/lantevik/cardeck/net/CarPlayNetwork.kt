/*
 * Joins the car's Wi-Fi hotspot either through a local-only network request or by adopting a
 * network the system has already joined, then tracks whether that link is verified and when it is
 * lost. join builds a WifiNetworkSpecifier and calls request, which waits for the framework
 * callback while polling reuse for a matching existing network. Either path sets selected and
 * settled under one lock. rememberLink records a VerifiedLink, which liveLink checks again on
 * every read. Loss callbacks pass through lost, which may start a short recheck before confirmLoss
 * records the loss, wakes lostBy and returns the owner's loss handler to run outside the lock.
 */
package io.github.lantevik.cardeck.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import dev.carmode.carplusprobe.SourceProfile
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import java.io.Closeable
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Requests and tracks the Wi-Fi network of the car's hotspot, and reports when it is lost.
 */
internal class CarPlayNetwork(
    context: Context,
    log: (String) -> Unit,
    onNetworkLost: () -> Unit,
) : Closeable {
    /**
     * Only built by accessPoint(caps), so ssid is unquoted and non-empty and bssid is a lowercase,
     * colon-separated address that is not one of the placeholder values.
     */
    data class AccessPoint(val ssid: String, val bssid: String)

    /**
     * A network whose identity was confirmed in one of two ways:
     * * [fromRequest]: joined through the SSID request and confirmed by a verified receiver key;
     * * [accessPoint]: the system reported the expected SSID together with a concrete BSSID.
     */
    class VerifiedLink(
        val network: Network,
        val ssid: String,
        val accessPoint: AccessPoint?,
    ) {
        /**
         * A null accessPoint marks the request-based kind of evidence, so the two kinds cannot
         * both be present.
         */
        val fromRequest: Boolean
            get() = accessPoint == null
    }

    /**
     * Written only by the failure listener and reset at the start of each request; join reads it
     * to decide whether to retry.
     */
    @Volatile
    var lastFailure: Failure? = null
        private set
    private val app = context
    /**
     * Replaced by adopt while another thread may be logging, hence volatile.
     */
    @Volatile
    private var log = log
    private var onNetworkLost = onNetworkLost
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private val lock = Any()
    private var request: NetworkCallback? = null
    private var watcher: NetworkCallback? = null
    /**
     * Cleared on loss or release; callers should read it through liveLink, which checks it again
     * against the current network state.
     */
    private var authenticated: VerifiedLink? = null
    private var removeFailureListener: (() -> Unit)? = null

    // Last logged visibility summary; a check is only logged when it changes or at the deadline.
    private var lastVisibility = ""
    /**
     * Holds the time of the first loss callback, not the time of confirmation, so lostBy compares
     * the actual drop against its deadline.
     */
    @Volatile
    private var lostAtNanos: Long? = null
    @Volatile
    private var selected: Network? = null
    private var requestedSsid: String? = null
    /**
     * True once this request has an outcome (available, unavailable or reuse), after which later
     * callbacks for it are ignored.
     */
    private var settled = false
    private var closed = false
    private var checkingLoss = false
    /**
     * Set by the first recheck and never cleared, so each instance gives a verified link at most
     * one grace recheck.
     */
    private var checkedLoss = false
    private var firstLossNanos = 0L
    /**
     * The latch of the request currently waiting, so release can wake that waiter early.
     */
    private var pending: CountDownLatch? = null
    /**
     * Counted down once, on a confirmed loss or on close, and never reset.
     */
    private val lossOrClose = CountDownLatch(1)
    private var began = System.nanoTime()
    private var requestId = 0L
    val lostAssociation: Boolean
        get() = lostAtNanos != null
    val connected: Boolean
        get() = selected != null
    val acceptingOffers: Boolean
        get() = synchronized(lock){!closed && !settled}
    fun lostBy(deadlineNanos: Long): Boolean {
        // Only a connected, not yet lost link is waited on; otherwise the result is decided from
        // lostAtNanos straight away.
        if (!lostAssociation && connected) try {
            lossOrClose.await(deadlineNanos - System.nanoTime(), TimeUnit.NANOSECONDS)
            // A loss still being rechecked by the deadline gets a little longer to settle.
            val checkEnd = synchronized(lock) {
                // Example: first loss at t, deadline t+100ms; the wait extends to t+750ms, past
                // the 600ms recheck, which then records lostAtNanos=t, and t <= deadline gives
                // true.
                if (checkingLoss && firstLossNanos <= deadlineNanos)
                    firstLossNanos + TimeUnit.MILLISECONDS.toNanos(750L)
                else 0L
            }
            if (checkEnd > 0L) {
                lossOrClose.await(checkEnd - System.nanoTime(), TimeUnit.NANOSECONDS)
            }
        } catch (e: InterruptedException) {
            // The interrupt flag is restored so callers can still see it, and the unresolved loss
            // counts as not lost.
            Thread.currentThread().interrupt()
            return false
        }
        // A loss that comes after the deadline, or no loss at all, yields false.
        return lostAtNanos?.let { it <= deadlineNanos } == true
    }

    fun available(network: Network): Boolean = selected == network

    fun joinedByRequest(network: Network, ssid: String): Boolean = synchronized(lock) {
        // Fails during a loss recheck or once the request SSID has been cleared by a loss on the
        // request callback.
        !closed && !checkingLoss && selected == network && requestedSsid == ssid
    }

    private fun event(name: String, details: String = "") {
        // requestId 0 means no request was ever submitted, for example when the link came from
        // reuse or from adopt on a fresh instance.
        log("WIFI_EVENT event=$name request=${if (requestId == 0L) "none" else requestId} elapsedMs=${TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - began)} $details")
    }
    fun rememberLink(network: Network, ssid: String, receiverKeyVerified: Boolean) {
        synchronized(lock) {
            // Only the currently selected network can gain a link, and not while its loss is being
            // rechecked.
            if (closed || checkingLoss || selected != network) return
            // An existing live link for this SSID is kept, unless it rests on request evidence and
            // this call brings no verified receiver key.
            if (liveLink()?.takeIf { it.ssid == ssid && (!it.fromRequest || receiverKeyVerified) } != null) return
            authenticated = wifiCapabilities(network)?.let { caps ->
                val visible = accessPoint(caps)
                when {
                    // A concrete access point showing the same SSID is sufficient evidence by
                    // itself.
                    visible?.ssid == ssid -> VerifiedLink(network, ssid, visible)
                    // Without an access point, request evidence needs a verified key, the SSID
                    // this instance requested, and a visible SSID that is either hidden or
                    // matching.
                    visible == null && receiverKeyVerified && requestedSsid == ssid &&
                        visibleSsid(caps)?.let { it == ssid } ?: true ->
                        VerifiedLink(network, ssid, null)
                    else -> null
                }
            }
        }
    }

    private fun liveLink(): VerifiedLink? {
        val link = authenticated ?: return null
        // A link becomes stale as soon as its network is no longer selected, for example after
        // release or a confirmed loss.
        if (closed || selected != link.network) return null
        val caps = wifiCapabilities(link.network) ?: return null
        return when {
            !link.fromRequest -> link.takeIf {
                // An access-point link stays valid only while the same SSID and BSSID are still
                // reported and the network has at least one address.
                accessPoint(caps) == it.accessPoint && properties(it.network)?.linkAddresses?.isNotEmpty() == true
            }
            // A request link is dropped when the request SSID was cleared or the system now
            // reports a different SSID; a hidden SSID does not invalidate it.
            requestedSsid != link.ssid || visibleSsid(caps)?.let { it != link.ssid } == true -> null
            // A request link also needs at least one address that is neither a wildcard nor
            // loopback.
            properties(link.network)?.linkAddresses.orEmpty().none {
                !it.address.isAnyLocalAddress && !it.address.isLoopbackAddress
            } -> null
            else -> link
        }
    }
    fun verifiedLink(): VerifiedLink? = synchronized(lock) {
        // Reports nothing while a loss is being rechecked, so callers do not build on a link that
        // may be gone.
        if (checkingLoss) null else liveLink()
    }

    /** Returns the network of [link] while it is still the verified link for [ssid]. */
    fun reuseRetained(link: VerifiedLink, ssid: String): Network? =
        verifiedLink()?.takeIf { it === link && it.ssid == ssid }?.network

    fun adopt(link: VerifiedLink, output: (String) -> Unit, lost: () -> Unit): Boolean {
        synchronized(lock) {
            // Compared by identity, so an equal but different VerifiedLink is refused.
            if (verifiedLink() !== link) return false
            // Switches logging and the loss handler to the new owner; the lock keeps a loss from
            // being confirmed between the two assignments.
            log = output
            onNetworkLost = lost
            event("retained", "evidence=${if (link.fromRequest) "specifier" else "visible_ap"}")
        }
        return true
    }

    @Throws(InterruptedException::class)
    fun join(
        wifi: Iap2SenderSession.WifiConfiguration,
        deadlineNanos: Long,
        recovering: Boolean = false,
        onSubmitted: () -> Unit = {},
    ): Network? {
        // A network the system already joined, or one this instance already settled on, is
        // returned without a new request.
        reuse(wifi.ssid, "start")?.let { return it }
        wifi.requestIssue?.let {
            // The configuration's own issue is logged and ends the join without submitting
            // anything.
            event(it.event, "reason=${it.name.lowercase()}")
            return null
        }
        if (wifi.securityType == null) {
            val requestAuthentication = if (wifi.passphrase.isEmpty()) "open" else "WPA2-PSK"
            log("WIFI: security=unspecified requestAuth=$requestAuthentication")
        }
        val specifier = try {
            WifiNetworkSpecifier.Builder().apply {
                setSsid(wifi.ssid)
                when (wifi.requestSecurityType) {
                    // The codes are handled as follows: 0 sets no passphrase, 2 and 3 use WPA2, 4
                    // uses WPA3, and any other value ends the join with null.
                    0 -> Unit
                    2,
                    3 -> setWpa2Passphrase(wifi.passphrase)
                    4 -> setWpa3Passphrase(wifi.passphrase)
                    else -> return null
                }
            }.build()
        } catch (_: IllegalArgumentException) {
            event("specifier_invalid")
            log("WIFI: 热点参数无效")
            return null
        }
        val base = wifiRequest().setNetworkSpecifier(specifier).build()
        // Devices without a known profile start with a short request that may be retried once.
        val shortFirst = !recovering &&
            SourceProfile.select(0, Build.MANUFACTURER, Build.BRAND) == SourceProfile.UNSUPPORTED
        // Recovering joins and devices with a known profile get one 60-second attempt.
        val initial = if (shortFirst) 5_000L else 60_000L
        val first = request(base, specifier, wifi.ssid, initial, deadlineNanos, onSubmitted)
        // A recovering join, or one that has run past its deadline, never retries.
        if (first.network != null || recovering || System.nanoTime() >= deadlineNanos) return first.network
        // A reported framework failure decides by its retryable flag. Without one, only a short
        // first attempt that ended silently retries: 5s with no callback gives a second 20s
        // request.
        val retry = lastFailure?.retryable ?: (shortFirst && !first.unavailable)
        // A close during the first attempt also stops the retry.
        if (!retry || synchronized(lock) { closed }) return null
        event("retry", "reason=${lastFailure?.reason ?: "silent_timeout"}")
        return request(base, specifier, wifi.ssid, 20_000L, deadlineNanos, onSubmitted).network
    }

    private fun wifiRequest() = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

    private fun visibleSsid(caps: NetworkCapabilities) =
        (caps.transportInfo as? WifiInfo)?.ssid?.takeIf { it.isNotEmpty() && it != "<unknown ssid>" }
            ?.removeSurrounding("\"")?.takeIf(String::isNotEmpty)
    private fun wifiCapabilities(network: Network) = try {
        // A missing permission is treated the same as a non-Wi-Fi or vanished network.
        manager.getNetworkCapabilities(network)?.takeIf { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }
    } catch (_: SecurityException) { null }

    fun properties(network: Network): LinkProperties? =
        manager.getLinkProperties(network)

    fun accessPoint(network: Network): AccessPoint? =
        wifiCapabilities(network)?.let(::accessPoint)

    private fun accessPoint(caps: NetworkCapabilities): AccessPoint? {
        val info = caps.transportInfo as? WifiInfo ?: return null
        val ssid = visibleSsid(caps) ?: return null
        // Placeholder BSSIDs reported without location access do not identify an access point.
        val bssid = info.bssid?.lowercase(Locale.ROOT)?.takeIf {
            // Requires six lowercase hex pairs; uppercase input was already lowered above.
            it.matches(Regex("[0-9a-f]{2}(:[0-9a-f]{2}){5}")) &&
                it !in setOf("02:00:00:00:00:00", "00:00:00:00:00:00", "ff:ff:ff:ff:ff:ff")
        } ?: return null
        return AccessPoint(ssid, bssid)
    }

    fun currentAccessPoints(): List<Pair<Network, AccessPoint>> = try {
        // Each network is looked up separately, so a network that drops mid-scan is simply
        // skipped.
        manager.allNetworks.mapNotNull { network -> accessPoint(network)?.let { network to it } }
    } catch (_: SecurityException) {
        emptyList()
    }

    fun reuseVerified(network: Network, ap: AccessPoint): Network? =
        reuse(ap.ssid, "verified", network, ap)

    private fun reuse(ssid: String, checkpoint: String, required: Network? = null, ap: AccessPoint? = null): Network? {
        synchronized(lock) {
            if (closed) return null
            // After settling, no new network is searched for; only the one already selected can be
            // returned, subject to the same required network and access point.
            if (settled) return selected?.takeIf {
                required == null || (it == required && accessPoint(it) == ap)
            }
            var wifi = 0
            var ssidVisible = 0
            val target = manager.allNetworks.firstOrNull { candidate ->
                val caps = manager.getNetworkCapabilities(candidate) ?: return@firstOrNull false
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return@firstOrNull false
                wifi += 1
                // hiddenSsid counts Wi-Fi networks whose SSID could not be read.
                visibleSsid(caps)?.also { ssidVisible += 1 } == ssid &&
                    when {
                    // A caller-supplied network must also still show the expected access point.
                    required != null -> candidate == required &&
                        accessPoint(candidate) == ap
                    else -> true
                }
            }
            val visibility = "wifiSeen=$wifi hiddenSsid=${wifi - ssidVisible} targetMatch=${target != null}"
            // Repeated identical summaries during polling are suppressed, but the final deadline
            // check is always logged.
            if (visibility != lastVisibility || checkpoint == "deadline") {
                log("WIFI: check=$checkpoint $visibility")
                lastVisibility = visibility
            }
            if (target == null) return null
            val observer = object : NetworkCallback() {
                override fun onLost(network: Network) = lost(this, network)
            }
            // The observer is registered before the second check, so a disconnection right after
            // that check still reaches it rather than falling between check and registration.
            manager.registerNetworkCallback(wifiRequest().build(), observer)
            val verified = manager.getNetworkCapabilities(target)?.let(::visibleSsid) == ssid &&
                (ap == null || accessPoint(target) == ap)
            if (!verified) {
                manager.unregisterNetworkCallback(observer)
                return null
            }
            // The observer becomes the loss source for this adopted network, and lost will treat
            // only it as current.
            watcher = observer
            selected = target
            settled = true
            event("existing_network", "check=$checkpoint")
            log("WIFI: 已复用系统连接的车机热点 check=$checkpoint")
            return target
        }
    }

    @Throws(InterruptedException::class)
    private fun request(
        base: NetworkRequest,
        specifier: WifiNetworkSpecifier,
        ssid: String,
        timeout: Long,
        deadline: Long,
        onSubmitted: () -> Unit,
    ): Result {
        var unavailable = false
        val done = CountDownLatch(1)
        val callback = object : NetworkCallback() {
            override fun onAvailable(network: Network) {
                synchronized(lock) {
                    // Callbacks from a replaced request, or ones arriving after reuse already
                    // settled, are ignored.
                    if (request !== this || settled) return
                    // The link stays unverified until rememberLink confirms it.
                    selected = network
                    requestedSsid = ssid
                    settled = true
                    event("available")
                    log("WIFI: callback=onAvailable")
                    done.countDown()
                }
            }
            override fun onUnavailable() {
                synchronized(lock) {
                    if (request !== this || settled) return
                    // This is written under the lock and read after the waiter wakes, so join sees
                    // the refusal and does not retry a short attempt.
                    unavailable = true
                    settled = true
                    event("unavailable")
                    log("WIFI: callback=onUnavailable")
                    done.countDown()
                }
            }
            override fun onLost(network: Network) = lost(this, network)
        }
        synchronized(lock) {
            // An already closed instance or an expired deadline returns unavailable without
            // submitting, which also suppresses a retry.
            if (closed || deadline - System.nanoTime() <= 0L) return Result(null, true)
            // settled and lastFailure are reset so that only this request's callbacks and failures
            // count.
            settled = false
            lastFailure = null
            request = callback
            pending = done
            requestId = sequence.incrementAndGet()
            began = System.nanoTime()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val wifiManager = app.getSystemService(WifiManager::class.java)
                val failureListener = WifiManager.LocalOnlyConnectionFailureListener { failed, code ->
                    synchronized(lock) {
                        // Failures are accepted only for this request's specifier and only while
                        // no network has been selected.
                        if (request !== callback || failed != specifier || selected != null) return@synchronized
                        val detail = Failure.fromCode(code)
                        val previous = lastFailure
                        when {
                            // A new failure replaces a retryable one; a rejection always wins.
                            previous == null || previous.retryable || detail == Failure.REJECTED ->
                                lastFailure = detail
                            // UNKNOWN is not retryable, so this branch lets a later non-retryable
                            // failure replace it. Example: UNKNOWN then IP keeps IP, while UNKNOWN
                            // then NOT_FOUND keeps UNKNOWN.
                            lastFailure == Failure.UNKNOWN && !detail.retryable -> lastFailure = detail
                        }
                        event("framework_failure", "reason=${detail.reason} code=$code")
                    }
                }
                try {
                    // The executor runs the listener directly on the thread that delivers it.
                    wifiManager.addLocalOnlyConnectionFailureListener({ it.run() }, failureListener)
                    removeFailureListener = {
                        wifiManager.removeLocalOnlyConnectionFailureListener(failureListener)
                    }
                } catch (error: RuntimeException) {
                    event("failure_listener_unavailable", "type=${error.javaClass.simpleName}")
                }
            }
            event("submitted", "timeoutMs=$timeout sdk=${Build.VERSION.SDK_INT}")
            try {
                manager.requestNetwork(base, callback)
            } catch (error: RuntimeException) {
                event("request_error", "type=${error.javaClass.simpleName}")
                // A failed submit releases the failure listener and callback before the error
                // propagates.
                release("submit_failed")
                throw error
            }
            log("WIFI: 已提交系统 WLAN 连接请求 timeoutMs=$timeout")
        }
        // Called outside the lock, so the hook can call back into this object.
        onSubmitted()
        val callbackBudget = minOf(deadline, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout))
        // While waiting for the callback, periodically look for a matching network the system already joined.
        val evidencePoll = TimeUnit.SECONDS.toNanos(2L)
        // Example: a 5000ms timeout waits 2s, 2s, then 1s; each wake-up polls reuse, and the last
        // one runs as the deadline check and ends the loop.
        while (!done.await(minOf(callbackBudget - System.nanoTime(), evidencePoll), TimeUnit.NANOSECONDS)) {
            val checkpoint = if (System.nanoTime() >= callbackBudget) "deadline" else "waiting"
            // A network found by reuse sets selected, so the code below keeps it and does not
            // release.
            if (reuse(ssid, checkpoint) != null || checkpoint == "deadline") break
        }
        synchronized(lock) {
            val network = selected
            pending = null
            if (network == null) {
                if (!closed && !settled) {
                    log("WIFI: 等待系统连接车机热点超时 callback=none requestMs=$timeout")
                }
                if (!closed && !settled) {
                    event("timeout")
                }
                // With no network, the request and listener are released; a success keeps them so
                // they can report a later loss.
                release(if (unavailable) "unavailable" else "deadline")
            }
            // A close also counts as unavailable, which stops join from retrying.
            return Result(network = network, unavailable = unavailable || closed)
        }
    }
    private fun lost(owner: NetworkCallback, lostNetwork: Network) {
        synchronized(lock) {
            // Callbacks for any network other than the selected one are ignored.
            if (selected != lostNetwork) return
            // A loss reported on the request callback always voids the request SSID, even when
            // another callback is the current loss source.
            if (owner === request) requestedSsid = null
            val current = watcher ?: request
            // Only the observer currently in use, or the request when there is none, can start or
            // confirm a loss.
            if (owner !== current) return
            // Repeated callbacks during a recheck keep the time of the first loss.
            if (!checkingLoss) firstLossNanos = System.nanoTime()
            event("loss_callback", "source=${if (owner === request) "request" else "observer"}")
            // A verified link gets one short recheck before its loss is confirmed.
            if (!checkedLoss && verifiedLink() != null && observeLoss(lostNetwork)) return
            // Returns from within the lock when the loss is ignored; otherwise the returned
            // handler is invoked only after the lock is released.
            confirmLoss("framework")
        }.invoke()
    }

    private fun observeLoss(lostNetwork: Network): Boolean {
        val previousWatcher = watcher
        val observer = object : NetworkCallback() {
            override fun onAvailable(network: Network) {
                synchronized(lock) {
                    // A fresh registration reports networks that already match, so the recheck
                    // ends here when the lost network is still present and its link still
                    // validates.
                    if (this === watcher && checkingLoss && network == lostNetwork && liveLink() != null) {
                        checkingLoss = false
                        event("loss_rechecked_alive")
                    }
                }
            }
            override fun onLost(network: Network) = lost(this, network)
        }
        watcher = observer
        checkedLoss = true
        checkingLoss = true
        try {
            manager.registerNetworkCallback(wifiRequest().build(), observer)
        } catch (_: RuntimeException) {
            // If registration fails, the previous observer is restored and the loss is confirmed
            // right away by the caller.
            watcher = previousWatcher
            checkingLoss = false
            return false
        }
        if (previousWatcher != null) {
            runCatching { manager.unregisterNetworkCallback(previousWatcher) }
        }
        checks.schedule(Runnable {
            val confirmed = synchronized(lock) {
                (watcher === observer && checkingLoss && selected == lostNetwork).takeIf { it }?.let {
                    confirmLoss("recheck_expired")
                }
            }
            // The owner's loss handler runs on the check thread, outside the lock.
            confirmed?.invoke()
        }, LOSS_CHECK_MS, TimeUnit.MILLISECONDS)
        return true
    }

    /**
     * Must be called with the lock held; the returned handler is for the caller to invoke once the
     * lock is released.
     */
    private fun confirmLoss(evidence: String): () -> Unit {
        checkingLoss = false
        lostAtNanos = firstLossNanos
        selected = null
        requestedSsid = null
        authenticated = null
        // Wakes lostBy; since the latch fires only once, only the first confirmed loss is
        // signalled.
        lossOrClose.countDown()
        event("loss_confirmed", "evidence=$evidence")
        return onNetworkLost
    }

    /**
     * Must be called with the lock held. It does not change settled or closed, so a released
     * instance can still issue a new request.
     */
    private fun release(reason: String) {
        val callback = request
        val observer = watcher
        request = null
        watcher = null
        selected = null
        requestedSsid = null
        checkingLoss = false
        authenticated = null
        removeFailureListener?.let { remove -> runCatching(remove) }
        removeFailureListener = null
        if (callback != null || observer != null) {
            event("released", "origin=app reason=$reason lossBeforeRelease=${lostAssociation}")
        }
        callback?.let { runCatching { manager.unregisterNetworkCallback(it) } }
        observer?.let { runCatching { manager.unregisterNetworkCallback(it) } }
        // Wakes a waiting request so it returns without waiting for its timeout.
        pending?.countDown()
        pending = null
    }

    fun retireIfPending(): Boolean = synchronized(lock) {
        // Only an instance that is still waiting for a request to settle can be retired; a settled
        // link is left alone.
        if (closed || settled) return false
        closed = true
        release("offer_replaced")
        true
    }

    override fun close() = close("session_end")
    fun close(reason: String) = synchronized(lock) {
        closed = true
        // Also wakes lostBy waiters, which then report loss only if one was already recorded.
        lossOrClose.countDown()
        release(reason)
    }

    private data class Result(val network: Network?, val unavailable: Boolean)

    enum class Failure(val reason: String, val hint: String, val retryable: Boolean = false) {
        ASSOCIATION(
            "association",
            "手机未能关联车机热点，请在车机上确认无线 CarPlay 仍在等待连接",
            retryable = true,
        ),
        NOT_FOUND(
            "ap_not_found",
            "手机未找到车机热点，请在车机上重新打开无线 CarPlay",
            retryable = true,
        ),
        NO_RESPONSE(
            "ap_no_response",
            "车机热点没有响应，请在车机上重新打开无线 CarPlay",
            retryable = true,
        ),
        AUTHENTICATION(
            "authentication",
            "系统报告热点认证失败，请在车机上重新发起无线 CarPlay 以获取新的连接凭据",
        ),
        IP("ip_provisioning", "手机未能获取车机热点的 IP 地址，请重新连接车机"),
        REJECTED(
            "user_rejected",
            "系统的 WLAN 连接请求已被拒绝。准备好后可点「重新连接车机」",
        ),
        UNKNOWN("unknown", ""),
        ;

        companion object {
            /**
             * Codes outside 1 to 6 map to UNKNOWN; code 6 maps to REJECTED only on SDK 36 or
             * later.
             */
            fun fromCode(code: Int): Failure = when (code) {
                1 -> ASSOCIATION
                2 -> AUTHENTICATION
                3 -> IP
                4 -> NOT_FOUND
                5 -> NO_RESPONSE
                6 ->
                    if (Build.VERSION.SDK_INT >= 36) REJECTED else UNKNOWN
                else -> UNKNOWN
            }
        }
    }

    companion object {
        /**
         * Shared across instances, so request ids in the logs stay unique for the whole process.
         */
        private val sequence = AtomicLong()

        // How long a lost verified link may take to reappear before the loss is confirmed.
        private const val LOSS_CHECK_MS = 600L

        /**
         * One daemon thread serves all instances' loss rechecks and does not keep the process
         * alive.
         */
        private val checks = Executors.newSingleThreadScheduledExecutor { job ->
            Thread(job, "CarPlay-WiFi-check").apply { isDaemon = true }
        }
    }
}
