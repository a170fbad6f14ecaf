/*
 * Registers a broadcast receiver that turns Android Bluetooth adapter, ACL, bond and audio-profile
 * broadcasts into updates on a BtSessionGate and log lines. Adapter state changes are handled for
 * any device; every other event is dropped unless its device address matches the selected target.
 * ACL and bond events set gate.aclConnected and feed gate.bond, and any event showing a link going
 * down asks the gate whether the target is disconnecting. The receiver is returned, or null when
 * registration is refused.
 */
package io.github.lantevik.cardeck.bt

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Maps each audio-profile broadcast action to the profile id handed to the gate and a label for
 * the log; its keys also feed the intent filter and the dispatch branch, so one entry here covers
 * all three.
 */
private val audioProfiles = mapOf(
    BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED to (BluetoothProfile.HEADSET to "HFP"),
    BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED to (BluetoothProfile.A2DP to "A2DP"),
    "android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED" to (BluetoothProfile.LE_AUDIO to "LE Audio"),
)

private fun observeCarBluetoothDisconnecting(
    gate: BtSessionGate,
    log: (String) -> Unit,
    profile: Int? = null,
) {
    // Logs only when the gate reports the target disconnecting; adapter-off and ACL-down calls
    // pass no profile.
    if (gate.targetDisconnecting(profile)) log("目标蓝牙链路正在切换，本轮保留其余音频连接")
}

fun observeCarBluetooth(
    context: Context,
    target: TargetDevicePrefs.Target,
    gate: BtSessionGate,
    log: (String) -> Unit,
): BroadcastReceiver? {
    val receiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // Integer.MIN_VALUE marks a missing extra, which adapterState prints as UNKNOWN.
                val previous = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, Integer.MIN_VALUE)
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)
                when (state) {
                    // Turning off already counts as off: the bond is marked ADAPTER_OFF and ACL as
                    // down before the adapter finishes.
                    BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF -> {
                        gate.bond.observe(SelectedCarBond.State.ADAPTER_OFF)
                        gate.aclConnected = false
                        observeCarBluetoothDisconnecting(gate, log)
                    }
                    BluetoothAdapter.STATE_ON ->
                        if (gate.bond.state == SelectedCarBond.State.ADAPTER_OFF) {
                            gate.bond.observe(SelectedCarBond.State.CHECKING)
                        }
                }
                log("手机蓝牙适配器 ${adapterState(previous)} → ${adapterState(state)}")
                // Adapter broadcasts carry no device, so they return before the target filter.
                return
            }

            val device = intent.getParcelableExtra(
                BluetoothDevice.EXTRA_DEVICE,
                BluetoothDevice::class.java,
            )
            // Reading the address can throw SecurityException; the address then stays null and the
            // match check decides whether the event is kept.
            val address = try {
                device?.address
            } catch (_: SecurityException) {
                null
            }
            if (!TargetDevicePrefs.matches(target, address)) return

            // ACL events over LE are ignored; only the classic link counts.
            if (intent.action in setOf(
                    BluetoothDevice.ACTION_ACL_CONNECTED,
                    BluetoothDevice.ACTION_ACL_DISCONNECTED,
                )
            ) {
                // A missing transport extra reads as 0 and is not treated as LE.
                val transport = intent.getIntExtra(BluetoothDevice.EXTRA_TRANSPORT, 0)
                if (transport == BluetoothDevice.TRANSPORT_LE) return
            }

            when (intent.action) {
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    gate.aclConnected = true
                    log("目标车机蓝牙 ACL 已连接")
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    gate.aclConnected = false
                    observeCarBluetoothDisconnecting(gate, log)
                    log("目标车机蓝牙 ACL 已断开")
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1)
                    val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                    // Only a BONDED-to-NONE drop counts as a removal, and only with the adapter
                    // readably on; off or unreadable is recorded as that state instead.
                    if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDED) {
                        val adapterOn = try {
                            // Null when the manager or adapter is absent or the call throws
                            // SecurityException, which selects the UNREADABLE branch.
                            context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled
                        } catch (_: SecurityException) {
                            null
                        }
                        when (adapterOn) {
                            true -> gate.bond.removedBySystem()
                            false -> gate.bond.observe(SelectedCarBond.State.ADAPTER_OFF)
                            null -> gate.bond.observe(SelectedCarBond.State.UNREADABLE)
                        }
                    }
                    if (state == BluetoothDevice.BOND_BONDED) {
                        gate.bond.observe(SelectedCarBond.State.DIRECT)
                    }
                    if (state == BluetoothDevice.BOND_BONDING) {
                        gate.bond.observe(SelectedCarBond.State.PAIRING)
                    }
                    // Both NONE and BONDING run the disconnect check, after the bond state above
                    // has been recorded.
                    if (state == BluetoothDevice.BOND_NONE || state == BluetoothDevice.BOND_BONDING) {
                        observeCarBluetoothDisconnecting(gate, log)
                    }
                    log("目标车机蓝牙配对 ${bondState(previous)} → ${bondState(state)}")
                }
                in audioProfiles.keys -> {
                    val previous = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1)
                    val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
                    // getValue cannot fail here: this branch is reached only for actions that are
                    // keys of audioProfiles.
                    val (profile, name) = audioProfiles.getValue(intent.action!!)
                    when (state) {
                        // Only going-down states trigger the check, passing this profile's id.
                        BluetoothProfile.STATE_DISCONNECTING, BluetoothProfile.STATE_DISCONNECTED -> observeCarBluetoothDisconnecting(gate, log, profile)
                    }
                    log("目标车机 $name ${profileState(previous)} → ${profileState(state)}")
                }
            }
        }
    }

    // The filter lists exactly the actions handled above, including the raw LE Audio action from
    // audioProfiles.
    val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED).apply {
        addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        audioProfiles.keys.forEach(::addAction)
    }
    return try {
        // RECEIVER_EXPORTED accepts broadcasts from other apps, but the permission argument limits
        // senders to those holding BLUETOOTH_CONNECT.
        context.registerReceiver(
            receiver,
            filter,
            Manifest.permission.BLUETOOTH_CONNECT,
            null,
            Context.RECEIVER_EXPORTED,
        )
        receiver
    } catch (_: SecurityException) {
        log("系统未允许监听蓝牙状态")
        null
    }
}

/**
 * Any value outside the three bond constants, including the -1 default for a missing extra, prints
 * as UNKNOWN.
 */
private fun bondState(state: Int): String = when (state) {
    BluetoothDevice.BOND_NONE -> "NONE"
    BluetoothDevice.BOND_BONDING -> "BONDING"
    BluetoothDevice.BOND_BONDED -> "BONDED"
    else -> "UNKNOWN"
}

private fun profileState(state: Int): String = when (state) {
    BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
    BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
    BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
    BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
    else -> "UNKNOWN"
}

private fun adapterState(state: Int): String = when (state) {
    BluetoothAdapter.STATE_OFF -> "OFF"
    BluetoothAdapter.STATE_TURNING_ON -> "TURNING_ON"
    BluetoothAdapter.STATE_ON -> "ON"
    BluetoothAdapter.STATE_TURNING_OFF -> "TURNING_OFF"
    else -> "UNKNOWN"
}
