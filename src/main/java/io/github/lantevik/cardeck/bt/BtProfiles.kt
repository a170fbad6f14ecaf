/*
 * Finds which of the HFP, A2DP and LE Audio profiles currently report a given remote address as
 * connected, and asks those profiles to drop a device. Every lookup goes through a cached profile
 * proxy, which is first obtained by blocking on the adapter's service callback, so callers must
 * run off the main thread or lookups find nothing. disconnect collects the connected profile
 * names, passes each request through a caller-supplied gate, and then polls until no profile
 * reports the address or the timeout ends.
 */
package io.github.lantevik.cardeck.bt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Bluetooth 高级 profile（HFP / A2DP / LE Audio）连接查询与定向断开。
 */
object BtProfiles {

    private const val TAG = "BT-PROFILE"

    /** 查询与断开的 profile 范围。 */
    private val profiles = listOf(
        BluetoothProfile.HEADSET,   // 1 HFP 通话
        BluetoothProfile.A2DP,      // 2 音频流
        BluetoothProfile.LE_AUDIO   // 22 LE Audio（API 33+）
    )

    /**
     * Proxies keyed by profile constant, shared across threads and always touched under its own
     * lock; an entry is removed when its service disconnects, so the next lookup binds a fresh
     * proxy.
     */
    private val proxies = HashMap<Int, BluetoothProfile?>()

    /**
     * These strings double as keys, because disconnect compares them with connectedNames output,
     * so two profiles must never map to the same name.
     */
    private fun profileName(profile: Int): String = when (profile) {
        BluetoothProfile.HEADSET -> "通话(HFP)"
        BluetoothProfile.A2DP    -> "音频(A2DP)"
        BluetoothProfile.LE_AUDIO -> "低功耗音频(LE)"
        else                     -> "profile#$profile"
    }

    /** 指定对端当前已连上的高级 profile 名称列表（空列表 ⇒ 这条链路尚无高级连接）。 */
    fun connectedNames(context: Context, address: String): List<String> {
        val names = mutableListOf<String>()
        // Profiles whose proxy cannot be obtained are skipped silently, so an empty result can
        // also mean no proxy was available, not only that nothing is connected.
        profiles.forEach { profile ->
            val proxy = proxy(context, profile) ?: return@forEach
            val alive = try {
                // Addresses match case-insensitively, and any failure while reading connected
                // devices counts as not connected.
                proxy.connectedDevices.any { it.address.equals(address, ignoreCase = true) }
            } catch (_: Throwable) {
                false
            }
            if (alive) names += profileName(profile)
        }
        return names
    }

    /**
     * 对目标设备已连上的 profile 逐个经 [requestIfAllowed] 申请断开（隐藏的
     * `disconnect(device)` 经反射调用）；某次申请未被允许即停止，之后等待断开完成。
     *
     * @return 是否至少发出过一次断开申请。
     */
    fun disconnect(
        context: Context,
        device: BluetoothDevice,
        requestIfAllowed: (Int, () -> Boolean) -> Boolean,
        onRequest: (String) -> Unit,
    ): Boolean {
        // Reading the address can throw without permission; that case reports that no request was
        // sent.
        val address = try { device.address } catch (_: SecurityException) { return false }
        val connected = connectedNames(context, address)
        var requested = false
        for (profile in profiles) {
            val name = profileName(profile)
            // Only profiles that reported the device before the loop began are touched.
            if (name !in connected) continue
            val proxy = proxy(context, profile) ?: continue
            // The gate decides whether the lambda runs; the lambda logs through onRequest, then
            // tries the reflective disconnect and hands that result back to the gate.
            val sent = requestIfAllowed(profile) {
                onRequest(name)
                disconnectProfile(proxy, device)
            }
            // A refusal stops the loop, so later profiles in list order (HEADSET, A2DP, LE_AUDIO)
            // get no request, while requests already sent still count.
            if (!sent) break
            requested = true
        }
        // Blocks the caller for up to 1500 ms; the result of the wait does not change the return
        // value.
        if (requested) awaitDisconnected(context, address, timeoutMs = 1500)
        return requested
    }

    private fun awaitDisconnected(context: Context, address: String, timeoutMs: Long): Boolean {
        // Polling every 120 ms over 1500 ms gives about a dozen checks, plus one final check after
        // the deadline; an interrupt ends the wait early with false.
        val deadline = SystemClock.uptimeMillis() + timeoutMs
        while (SystemClock.uptimeMillis() < deadline) {
            if (connectedNames(context, address).isEmpty()) return true
            try { Thread.sleep(120) } catch (_: InterruptedException) { return false }
        }
        return connectedNames(context, address).isEmpty()
    }

    /** 同步获取 profile 代理（首次需等待 binder 回调），在主线程调用时返回 null。 */
    private fun proxy(context: Context, profile: Int): BluetoothProfile? {
        // A cache hit returns at once, even on the main thread.
        synchronized(proxies) { proxies[profile]?.let { return it } }
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter ?: return null
        val latch = CountDownLatch(1)
        val ref = AtomicReference<BluetoothProfile?>()
        // False when getProfileProxy refuses or throws.
        val granted = try {
            @Suppress("MissingPermission")
            adapter.getProfileProxy(context.applicationContext, object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(p: Int, proxy: BluetoothProfile) {
                    val kept = synchronized(proxies) { proxies.getOrPut(p) { proxy } }
                    if (kept !== proxy) adapter.closeProfileProxy(p, proxy)
                    ref.set(kept)
                    latch.countDown()
                }
                override fun onServiceDisconnected(p: Int) {
                    synchronized(proxies) { proxies.remove(p) }
                    latch.countDown()
                }
            }, profile)
        } catch (_: Throwable) { false }
        if (!granted) return null
        // The log message states that waiting here on the main thread would block the callback, so
        // null is returned rather than waiting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(TAG, "proxy() 在主线程调用——getProfileProxy 回调会被阻塞，返回 null")
            return null
        }
        // After 1200 ms with no callback null is returned; a late callback still caches its proxy.
        if (!latch.await(1200, TimeUnit.MILLISECONDS)) return null
        // Stays null when the service disconnected before it connected, since that path also
        // releases the latch. A connected proxy was already cached by the callback.
        return ref.get()
    }

    /** 反射调用隐藏的 `BluetoothProfile.disconnect(BluetoothDevice)` */
    private fun disconnectProfile(proxy: BluetoothProfile, device: BluetoothDevice): Boolean =
        try {
            // getMethod sees only public methods; a missing method or a failing invoke yields
            // false, and a non-Boolean result counts as success.
            val m = proxy.javaClass.getMethod("disconnect", BluetoothDevice::class.java)
            (m.invoke(proxy, device) as? Boolean) ?: true
        } catch (_: Throwable) {
            false
        }
}
