/*
 * Dials out over classic Bluetooth RFCOMM to the iAP2 service record on a head unit and hands each
 * connected socket to runLink as one session, repeating until stopped. start() launches a daemon
 * thread running connectLoop. Each round enumerates candidate devices, settles whether each one
 * has the service (cached UUIDs or an SDP probe), dials through tryConnect under a
 * CarPlayBluetoothDial policy, then blocks in runSession and sleeps for the policy's retry delay.
 * The running flag, the generation counter and attemptActive() decide whether a loop is still
 * current. stop() bumps the generation and closes whatever socket is in currentSocket, so a
 * blocked connect() returns.
 *
 * Holds a fixed 3-second retry delay, private to this file.
 */
package io.github.lantevik.cardeck.bt

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.ParcelUuid
import android.os.SystemClock
import io.github.lantevik.cardeck.HeadUnitProfile
import io.github.lantevik.cardeck.transport.Iap2LinkChannel
import io.github.lantevik.cardeck.transport.StreamDuplexStream
import java.io.IOException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

private const val RETRY_DELAY_MILLIS = 3_000L

/**
 * 经典蓝牙客户端：以 RFCOMM 主动连入车机公布的无线 iAP2 服务（UUID …caff），
 * 建立后把链路交给 [runLink] 运行一轮会话。
 */
class Iap2BluetoothClient(
    private val context: Context,
    private val log: (String) -> Unit,
    private val runLink: (Iap2LinkChannel, Long) -> Unit,
    private val gate: BtSessionGate,
    private val attemptActive: () -> Boolean,
    private val targetProvider: () -> TargetDevicePrefs.Target? = { null },
    private val onBondChanged: () -> Unit = {},
    private val profile: HeadUnitProfile = HeadUnitProfile.AUTO,
    private val controlAdvertised: () -> Boolean = { false }
) {
    companion object {
        /**
         * A device counts as having the service only on exact equality with this UUID, in cached
         * device UUIDs and in SDP results alike; tryConnect also dials this record.
         */
        val ACCESSORY_IAP2_UUID: UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacaff")

        // 连接失败日志的节流间隔；会话超时交给 runLink
        private const val FAILURE_LOG_THROTTLE_MS = 15_000L
        /**
         * Passed unchanged to runLink; this class never enforces a session timeout itself.
         */
        private const val SESSION_TIMEOUT_MS = 90_000L

        // 等待 SDP 查询结果的上限
        private const val SDP_PROBE_TIMEOUT_MS = 2_500L
    }

    // Volatile because start() and stop() write it on the caller's thread while the worker thread
    // reads it.
    @Volatile
    private var running = false
    // Kept only so stop() can interrupt the worker; access is not synchronized.
    private var thread: Thread? = null
    // Each start() increments this and captures the new value for its loop; stop() increments it
    // too. An older loop therefore sees a mismatch in connectLoopActive and exits, even if a later
    // start() has set running back to true.
    private val generation = AtomicLong(0)

    /** 当前 RFCOMM 套接字的句柄——stop()/断开时立即 close 解除阻塞的 connect()。 */
    private val currentSocket = AtomicReference<BluetoothSocket?>(null)

    /** 本次运行中确认无 iAP2 的设备——只记录一次跳过日志。 */
    private val skippedNoService = Collections.synchronizedSet(HashSet<String>())

    /** 当前运行中的控制会话。 */
    @Volatile
    private var activeChannel: Iap2LinkChannel? = null

    val isRunning: Boolean get() = running

    fun hasPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    // Returns false for an INBOUND profile, a missing permission or no adapter. It returns true if
    // the client is already running or the worker was started, so a repeated call starts no second
    // thread.
    fun start(): Boolean {
        if (profile.bluetooth == HeadUnitProfile.Bluetooth.INBOUND) return false
        if (running) return true
        if (!hasPermission()) {
            log("BT-C: 缺少 BLUETOOTH_CONNECT 权限"); return false
        }
        val adapter = try {
            context.getSystemService(BluetoothManager::class.java)?.adapter
        } catch (_: Exception) {
            null
        } ?: run {
            log("BT-C: 蓝牙适配器不可用"); return false
        }
        // Clearing this means each run logs a skipped non-iAP2 device once more.
        skippedNoService.clear()
        running = true
        // Captured before the thread exists, so the loop is bound to this start and no later one.
        val gen = generation.incrementAndGet()
        val target = targetProvider()
        log(
            "BT-C: 启动——将主动连入车机的无线 iAP2 服务（…caff）" +
                if (target != null) "，目标已指定（只连该设备）"
                else "（未指定目标：依次尝试全部候选设备，可在「连接准备」中指定）"
        )
        // An InterruptedException escaping the loop (for example from the SDP latch wait) ends the
        // thread silently. A revoked permission is logged once.
        Thread({
            try {
                connectLoop(gen)
            } catch (_: InterruptedException) {
                // stop() 中断是正常停机路径，无需日志
            } catch (_: SecurityException) {
                log("BT-C: 蓝牙权限已失效")
            }
        }, "iap2-bt-client").apply {
            // Daemon, so the worker never keeps the process alive on its own.
            isDaemon = true
            thread = this
            start()
        }
        return true
    }

    /** 先保留经典蓝牙音频连接，再按拨号策略尝试连入车机的 RFCOMM 服务。 */
    private fun connectLoop(gen: Long) {
        // The adapter is fetched again; if it has gone, the loop ends without logging that it
        // stopped.
        val adapter = try {
            context.getSystemService(BluetoothManager::class.java)?.adapter
        } catch (_: Exception) { null } ?: return
        var lastFailureLogAt = 0L
        // The target is read once per loop, so changing it has no effect until the client is
        // started again.
        val target = targetProvider()
        var targetMissingService = false
        // The service cache lives only as long as this loop; a new start() probes again.
        val services = Iap2ServiceCache()
        var audioPreservedLogged = false
        val dialPolicy = CarPlayBluetoothDial(SystemClock::elapsedRealtime)
        log("BT-C: 先保留蓝牙音频连接车机")
        // Only INBOUND_THEN_ONCE gets a fallback object. Its presence turns the loop into a single
        // guarded dial at the target.
        val pairedCarFallback = when (profile.bluetooth) {
            HeadUnitProfile.Bluetooth.INBOUND_THEN_ONCE -> PairedCarFallback()
            else -> null
        }
        while (connectLoopActive(gen)) {
            // 一次性回退：已见控制链路或已用过则结束
            pairedCarFallback?.let {
                // Returning here skips the final stopped log line.
                if (gate.controlLinkSeen || it.used) return
            }
            // When the policy's passive window for an inbound connection ends, the cached verdict
            // for the target is dropped, so the next discover() looks again.
            if (gate.canDial() && target != null && dialPolicy.finishPassiveWindow()) {
                services.forget(target.address)
                log("BT-C: 车机回连等待窗口到期，重新查询所选车机的 iAP2 服务")
            }
            // Dials only when the gate allows it and the policy is not waiting for the car to
            // connect back. Otherwise the loop polls every 2 s.
            if (gate.canDial() && !dialPolicy.waitingForInbound) {
                // 每轮重新枚举候选设备
                val candidates = candidateDevices(adapter, target)
                if (candidates.isEmpty()) {
                    // No candidates (adapter off, target unpaired or unreadable, nothing bonded)
                    // means a 3 s pause before enumerating again.
                    sleepQuietly(RETRY_DELAY_MILLIS); continue
                }
                var dialed: BluetoothSocket? = null
                // Stays null except on the one-shot path, where it carries the classic epoch to
                // gate.acceptOutbound.
                var dialEpoch: Long? = null
                for (device in candidates) {
                    if (!connectLoopActive(gen)) return
                    // Breaking leaves dialed null, so the round ends with the policy's retry
                    // sleep.
                    if (!gate.canDial()) break // 待确认目标禁止任何直连
                    // The device name is used for the audio-release decision and falls back to the
                    // address when unreadable.
                    val name = try {
                        device.name
                    } catch (_: SecurityException) {
                        null
                    } ?: device.address
                    if (pairedCarFallback != null) {
                        // In one-shot mode, any candidate that is not the configured target ends
                        // the whole loop, including every case with no target at all.
                        if (target == null || !TargetDevicePrefs.matches(target, device.address)) return
                        // The epoch is captured before the slow SDP probe so a change made during
                        // it can be detected afterwards.
                        val epoch = gate.classicEpoch
                        // The gate's ACL state is preferred. When it is unknown, the target counts
                        // as connected if an SCO or A2DP output with its address exists; any
                        // failure counts as false.
                        val aclNow = gate.aclConnected ?: runCatching {
                            context.getSystemService(AudioManager::class.java)
                                .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                                .any {
                                    (it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) &&
                                        TargetDevicePrefs.matches(target, it.address)
                                }
                        }.getOrDefault(false)
                        // Not ready moves on to the next candidate; with no socket, the round ends
                        // in the retry sleep.
                        if (!pairedCarFallback.ready(
                                SystemClock.elapsedRealtime(),
                                aclNow,
                                controlAdvertised(),
                                epoch
                            )
                        ) continue
                        val probed = probeIap2Service(device)
                        // A control link that appears during the probe ends the fallback loop
                        // outright.
                        if (!connectLoopActive(gen) || gate.controlLinkSeen) return
                        // SDP 查询期间状态可能已变化：重新确认仍可拨号
                        if (epoch != gate.classicEpoch || !connectLoopCanDial(gen) ||
                            !stillPaired(device) || gate.aclConnected == false
                        ) continue
                        // MISSING records the fact on the fallback and skips the device. UNKNOWN
                        // waits 12 s and skips it. Only PRESENT goes on to dial.
                        when (probed) {
                            Iap2Service.MISSING -> {
                                pairedCarFallback.serviceMissing()
                                log("BT-C: 当前车机未公布 iAP2 服务，等待回连或重新配对")
                                continue
                            }
                            Iap2Service.UNKNOWN -> {
                                sleepQuietly(12_000); continue
                            }
                            else -> Unit
                        }
                        dialEpoch = epoch
                        // take() is called before dialing, whatever the dial outcome; the loop
                        // head returns once the fallback reports used.
                        pairedCarFallback.take()
                        log("BT-C: 本轮仅对已配对且已公布服务的车机尝试一次连接")
                        dialed = tryConnect(device, gen)
                        // The one-shot path always stops after this device; everything below
                        // serves the normal mode.
                        break
                    }
                    // Any ongoing discovery scan is cancelled first so it does not compete with
                    // the probe or the connect.
                    runCatching { adapter.cancelDiscovery() }
                    // Yields PRESENT, MISSING or UNKNOWN for the address. It is given the check
                    // against cached UUIDs, the SDP probe to fall back on, and a callback logged
                    // when the system fills in the record.
                    val service = services.discover(
                        device.address,
                        { device.uuids?.any { uuid ->
                            uuid.uuid == ACCESSORY_IAP2_UUID
                        } == true },
                        { probeIap2Service(device) },
                        { log("BT-C: 系统已补全车机的 iAP2 服务记录") }
                    )
                    // Without a target, only a confirmed PRESENT device is dialed; UNKNOWN is
                    // skipped as well. add() returns true only the first time, so each device is
                    // logged once per run.
                    if (target == null && service != Iap2Service.PRESENT) {
                        // 非 CarPlay 设备不直连，也不断开它们的音频
                        if (skippedNoService.add(device.address)) {
                            log("BT-C: 跳过候选设备（未发现 iAP2 服务——非 CarPlay 设备，保持其音频连接）")
                        }
                        continue
                    }
                    // Only a definite answer updates the flag. For example, MISSING followed by
                    // UNKNOWN keeps the flag true, so the device stays on the unadvertised path.
                    if (target != null && service != Iap2Service.UNKNOWN)
                        targetMissingService = service == Iap2Service.MISSING
                    val socket = if (targetMissingService) {
                        dialPolicy.tryUnadvertised(
                            { connectLoopCanDial(gen) },
                            { tryConnect(device, gen) }
                        ).also {
                            // The policy can switch into waiting for an inbound connection after
                            // this dial; the log records that the audio link is kept meanwhile.
                            if (dialPolicy.waitingForInbound)
                                log("BT-C: 车机尚未公布 iAP2，直连失败，保留音频等待车机回连")
                        }
                    } else {
                        dialPolicy.connect(
                            { connectLoopCanDial(gen) },
                            { tryConnect(device, gen) }
                        ) {
                            // The audio-release hook answers false without touching any profile
                            // unless the device is the target, the gate permits release and
                            // dialing is still allowed.
                            if (target == null || !TargetDevicePrefs.matches(target, device.address) ||
                                !gate.canReleaseAudio() || !connectLoopCanDial(gen)
                            ) return@connect false
                            // Release needs a confirmed service and a profile that allows it.
                            // Under AUTO, the device name must also pass
                            // CarPlayBluetoothDial.mayReleaseAudio.
                            val mayReleaseAudio = service == Iap2Service.PRESENT &&
                                profile.allowAudioRelease &&
                                (profile != HeadUnitProfile.AUTO ||
                                    CarPlayBluetoothDial.mayReleaseAudio(name, true))
                            if (mayReleaseAudio) {
                                // Each profile disconnect is checked again just before it happens:
                                // the loop must still be current, the device still bonded, and the
                                // gate must approve that profile and request.
                                BtProfiles.disconnect(context, device, { profileId, request ->
                                    connectLoopActive(gen) &&
                                        stillPaired(device) &&
                                        gate.releaseBeforeFirstLink(profileId, request)
                                }) { profileName -> log("BT_PROFILE_RELEASE $profileName") }
                            } else {
                                // The preserve-audio message is logged at most once per loop.
                                if (!audioPreservedLogged) {
                                    log("BT-C: 保留车机蓝牙音频连接，继续尝试控制通道 policy=preserve_audio")
                                    audioPreservedLogged = true
                                }
                                false
                            }
                        }
                    }
                    if (socket != null) {
                        // connect() may have blocked for a long time, so the loop and the gate are
                        // checked again before the socket is used.
                        if (!connectLoopActive(gen) || !gate.canUseConnectedSocket()) {
                            // connect() 返回时已停止或不可用：立即关闭并丢弃
                            currentSocket.compareAndSet(socket, null)
                            runCatching { socket.close() }
                        } else {
                            log("BT-C: ✓ 已连入车机的无线 iAP2 服务（RFCOMM 建立）")
                            dialed = socket
                        }
                        break
                    }
                    // Failures are not logged while waiting for the car to connect back. Otherwise
                    // they are throttled on uptime: failures at uptime 20 s, 25 s and 36 s log
                    // only at 20 s and 36 s, because 25 − 20 ≤ 15 s.
                    if (!dialPolicy.waitingForInbound) {
                        // 失败日志节流
                        val now = SystemClock.uptimeMillis()
                        if (now - lastFailureLogAt > FAILURE_LOG_THROTTLE_MS) {
                            lastFailureLogAt = now
                            log("BT-C: 连接车机失败（车机未就绪或不在无线配对窗口），3 秒后重试…")
                        }
                    }
                }
                // No socket this round: sleep for the policy's plain retry delay and enumerate
                // again.
                if (dialed == null) {
                    sleepQuietly(dialPolicy.nextRetryMs(null)); continue
                }
                // If the gate refuses the outbound link, the socket is closed and the whole loop
                // ends rather than retrying.
                if (!connectLoopActive(gen) || !gate.acceptOutbound(dialEpoch)) {
                    currentSocket.compareAndSet(dialed, null)
                    runCatching { dialed.close() }
                    return
                }
                // Blocks for the entire session; returns a duration only when the link closed
                // before becoming ready.
                val closedAfterMs = runSession(dialed)
                if (!connectLoopActive(gen)) return
                // That duration reaches the policy only when a target is set; otherwise the plain
                // retry delay is used.
                val wait = dialPolicy.nextRetryMs(if (target != null) closedAfterMs else null)
                closedAfterMs?.let { elapsed ->
                    log("BT-C: negotiation=closed elapsedMs=$elapsed retryMs=$wait")
                }
                sleepQuietly(wait)
            } else {
                sleepQuietly(2_000) // 暂不可拨号或正在等待车机回连
            }
        }
        log("BT-C: 客户端已停止")
    }

    // Belonging to the current start is not enough; the owner's attemptActive() must also still
    // hold.
    private fun connectLoopActive(gen: Long): Boolean =
        running && generation.get() == gen && attemptActive()

    private fun connectLoopCanDial(gen: Long): Boolean =
        connectLoopActive(gen) && gate.canDial()

    // Logs and notifies only when the observed bond state differs from the one stored before.
    private fun recordTargetBond(value: SelectedCarBond.State) {
        // 仅在绑定状态变化时记录并通知
        val previous = gate.bond.state
        val current = gate.bond.observe(value)
        if (current != previous) {
            log("BT-C: targetBond=$current")
            onBondChanged()
        }
    }

    /** 指定目标时只返回它；未指定时返回公布 iAP2 的已配对设备（没有则返回全部已配对设备）。 */
    private fun candidateDevices(
        adapter: BluetoothAdapter,
        target: TargetDevicePrefs.Target?
    ): List<BluetoothDevice> = try {
        // An adapter that is off gets its own state instead of being reported as unpaired.
        if (!adapter.isEnabled) {
            // 适配器关闭单独记录，不当作未配对
            recordTargetBond(SelectedCarBond.State.ADAPTER_OFF)
            emptyList()
        } else {
            // An unreadable bonded list becomes null. A target with BOND_NONE then maps to
            // UNREADABLE rather than UNPAIRED.
            val bonded = try {
                adapter.bondedDevices
            } catch (_: SecurityException) {
                null
            }
            if (target == null) {
                // 无目标：优先公布 iAP2 服务的设备，没有则用全部已配对设备
                val all = bonded?.toList() ?: emptyList()
                val car = all.filter { device ->
                    device.uuids?.any { uuid -> uuid.uuid == ACCESSORY_IAP2_UUID } == true
                }
                // Devices without the iAP2 UUID are used only when no bonded device lists it.
                car.ifEmpty { all }
            } else {
                val listed = bonded?.firstOrNull {
                    TargetDevicePrefs.matches(target, it.address)
                }
                // 不在已配对列表时按地址取设备
                val device = listed ?: adapter.getRemoteDevice(target.address)
                // For example, a target that is bonded but absent from the bonded list becomes
                // DIRECT and is still dialed. Only LISTED and DIRECT produce a candidate.
                val verdict = when (device.bondState) {
                    BluetoothDevice.BOND_BONDED ->
                        if (listed != null) SelectedCarBond.State.LISTED
                        else SelectedCarBond.State.DIRECT
                    BluetoothDevice.BOND_BONDING ->
                        SelectedCarBond.State.PAIRING
                    BluetoothDevice.BOND_NONE ->
                        if (bonded != null && listed == null && adapter.isEnabled)
                            SelectedCarBond.State.UNPAIRED
                        else SelectedCarBond.State.UNREADABLE
                    else -> SelectedCarBond.State.UNREADABLE
                }
                recordTargetBond(verdict)
                if (verdict == SelectedCarBond.State.LISTED ||
                    verdict == SelectedCarBond.State.DIRECT
                ) listOf(device) else emptyList()
            }
        }
    } catch (_: SecurityException) {
        recordTargetBond(SelectedCarBond.State.UNREADABLE)
        emptyList()
    } catch (_: IllegalArgumentException) {
        recordTargetBond(SelectedCarBond.State.UNREADABLE)
        emptyList()
    }

    // A SecurityException counts as not paired, so the callers back off.
    internal fun stillPaired(device: BluetoothDevice): Boolean = try {
        device.bondState == BluetoothDevice.BOND_BONDED
    } catch (_: SecurityException) {
        false
    }

    /** 建立到车机 iAP2 服务的 RFCOMM 套接字；connect() 阻塞至成功或失败。 */
    private fun tryConnect(device: BluetoothDevice, gen: Long): BluetoothSocket? {
        // Used only for the elapsed time in failure logs.
        val attemptStartedAt = SystemClock.elapsedRealtime()

        // Failures are recorded only while the attempt is still current, so a connect aborted by
        // stop() leaves no log and no lastDial stage. A recorded stage reads like
        // "connect_IOException".
        fun failed(stage: String, error: Exception) {
            if (running && generation.get() == gen && attemptActive()) {
                gate.lastDial = "${stage}_${error.javaClass.simpleName}"
                log(
                    "BT-C: RFCOMM 失败 stage=$stage type=${error.javaClass.simpleName} " +
                        "elapsedMs=${SystemClock.elapsedRealtime() - attemptStartedAt}"
                )
            }
        }

        gate.lastDial = "creating"
        val sock = try {
            device.createRfcommSocketToServiceRecord(ACCESSORY_IAP2_UUID)
        } catch (error: IOException) {
            failed("create", error)
            return null
        } catch (error: SecurityException) {
            failed("create", error)
            return null
        }
        // Stored before the checks below, so a stop() arriving from this point on can close the
        // socket.
        currentSocket.set(sock)
        // Last check before blocking: the client may have stopped, dialing may be barred, or the
        // bond may be gone since the candidate was chosen.
        if (!running || generation.get() != gen || !attemptActive() ||
            !gate.canDial() || !stillPaired(device)
        ) {
            currentSocket.compareAndSet(sock, null)
            runCatching { sock.close() }
            return null
        }
        return try {
            gate.lastDial = "connecting"
            // Blocks until success or failure; closing the socket from another thread makes it
            // throw IOException.
            sock.connect()
            gate.lastDial = "connected"
            sock
        } catch (error: IOException) {
            failed("connect", error)
            currentSocket.compareAndSet(sock, null)
            runCatching { sock.close() }
            null
        } catch (error: SecurityException) {
            failed("connect", error)
            currentSocket.compareAndSet(sock, null)
            runCatching { sock.close() }
            null
        }
    }

    /**
     * 只把 CarPlay iAP2 UUID 当证据；没有收到查询结果时保持 UNKNOWN。
     */
    private fun probeIap2Service(device: BluetoothDevice): Iap2Service {
        // The latch opens on the first matching broadcast even without a UUID extra; evidence then
        // stays UNKNOWN.
        val latch = CountDownLatch(1)
        val evidence = AtomicReference(Iap2Service.UNKNOWN)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val record = intent.getParcelableExtra(
                    BluetoothDevice.EXTRA_DEVICE,
                    BluetoothDevice::class.java
                ) ?: return
                // ACTION_UUID is sent for every device, so broadcasts about others are ignored.
                if (record.address != device.address) return
                val uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID)
                if (uuids != null) {
                    evidence.set(
                        if (uuids.any { (it as? ParcelUuid)?.uuid == ACCESSORY_IAP2_UUID })
                            Iap2Service.PRESENT else Iap2Service.MISSING
                    )
                }
                latch.countDown()
            }
        }
        try {
            // Only senders holding BLUETOOTH_CONNECT can deliver, and the receiver is exported so
            // the system's broadcast reaches it.
            context.registerReceiver(
                receiver, IntentFilter(BluetoothDevice.ACTION_UUID),
                Manifest.permission.BLUETOOTH_CONNECT, null, Context.RECEIVER_EXPORTED
            )
            // If the SDP request is not started, there is no wait. The wait is capped at 2.5 s and
            // its timeout leaves UNKNOWN.
            if (device.fetchUuidsWithSdp()) {
                latch.await(SDP_PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            }
        } catch (_: SecurityException) {
            // 权限失效：结果保持 UNKNOWN
        } finally {
            // Always unregistered, even after a timeout or a SecurityException.
            runCatching { context.unregisterReceiver(receiver) }
        }
        return evidence.get()
    }

    /** @return 未 ready 即关闭时的耗时；其他情况为 null。 */
    private fun runSession(socket: BluetoothSocket): Long? {
        // Set only by ClosedBeforeReady; a normal end or an IOException returns null.
        var closedBeforeReadyMs: Long? = null
        var channel: Iap2LinkChannel? = null
        try {
            // The close callback lets the duplex stream shut the socket itself.
            val streamHandle = StreamDuplexStream(
                socket.inputStream, socket.outputStream
            ) { runCatching { socket.close() } }
            val localChannel = Iap2LinkChannel(streamHandle, "iap2-bt-car") { log(it) }
            channel = localChannel
            // Published so that detachCurrentSession() and stop() can close the channel from other
            // threads.
            activeChannel = localChannel
            runLink(localChannel, SESSION_TIMEOUT_MS)
        } catch (closed: Iap2LinkChannel.ClosedBeforeReady) {
            closedBeforeReadyMs = closed.elapsedMs
        } catch (e: IOException) {
            log("BT-C: SESSION 失败 - ${e.message}")
        } finally {
            // 无论结果如何都释放 socket 与通道
            activeChannel = null
            // Whatever socket the slot holds is cleared and closed; this session's socket is then
            // closed directly in case the slot held a different one.
            currentSocket.getAndSet(null)?.let { runCatching { it.close() } }
            runCatching { socket.close() }
            channel?.close()
            log("BT-C: 本轮会话结束（客户端仍在运行，将自动重连）")
        }
        return closedBeforeReadyMs
    }

    /** 主动断开当前控制会话，客户端继续运行。 */
    fun detachCurrentSession() {
        // Closing the channel ends runLink; running is untouched, so connectLoop sleeps and dials
        // again.
        activeChannel?.let {
            activeChannel = null
            it.close()
            log("BT-C: 已主动断开当前控制会话")
        }
        currentSocket.getAndSet(null)?.let { runCatching { it.close() } }
    }

    // Ordering: the flag and the generation change first, so that any attempt woken by the close
    // below sees itself as stale and neither logs nor keeps the socket.
    fun stop() {
        running = false
        generation.incrementAndGet()
        // 立即 close 当前 socket，把阻塞在 connect() 里的线程立刻拉出来
        currentSocket.getAndSet(null)?.let { runCatching { it.close() } }
        activeChannel?.let { runCatching { it.close() } }
        // The interrupt only cuts a sleep short, since sleepQuietly swallows it; the loop
        // condition then ends the loop.
        thread?.interrupt()
        thread = null
        log("BT-C: 已停止")
    }

    // The interrupt status is not restored; loop exit relies on connectLoopActive turning false.
    private fun sleepQuietly(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (_: InterruptedException) {
        }
    }
}
