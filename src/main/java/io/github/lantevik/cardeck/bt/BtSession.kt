/*
 * Builds an iAP2 sender session over this channel and drives it: handshake with a timeout, then
 * report the link generation and the CarPlay endpoint, then keep reading. The local Bluetooth
 * address the session announces comes from resolveBluetoothMac, which logs a hint when only the
 * placeholder address is available.
 */
package io.github.lantevik.cardeck.bt

import android.content.Context
import io.github.lantevik.cardeck.HeadUnitProfile
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.iap2.ReceiverProfile
import io.github.lantevik.cardeck.transport.Iap2LinkChannel
import io.github.lantevik.cardeck.util.DeviceIdentity

/**
 * 在一条已就绪的 iAP2 通道上运行发送端会话：完成握手拿到 CarPlay 端点后，
 * 依次回调代际与端点，再进入持续的读循环。
 */
fun Iap2LinkChannel.runSenderSession(
    context: Context,
    timeoutMillis: Long,
    log: (String) -> Unit,
    onEndpoint: (Iap2SenderSession.CarPlayEndpoint) -> Unit,
    onWifiCredentials: (Iap2SenderSession.WifiConfiguration, Boolean) -> Unit,
    knownCarSsid: () -> String? = { null },
    onGeneration: (ReceiverProfile.LinkGeneration) -> Unit = {},
    onSession: (Iap2SenderSession) -> Unit = {},
    profile: HeadUnitProfile = HeadUnitProfile.AUTO,
    previousBlockingGreeting: Int? = null,
) {
    val session = Iap2SenderSession(
        channel = this,
        log = log,
        bluetoothAddress = resolveBluetoothMac(context, log),
        bluetoothName = DeviceIdentity.deviceName(context),
        onWifiCredentials = onWifiCredentials,
        onCarPlayEndpoint = onEndpoint,
        knownCarSsid = knownCarSsid,
        context = context.applicationContext,
        profile = profile,
    )
    // The caller gets the session before the handshake starts, so it can hold a reference while
    // run blocks.
    onSession(session)
    // If run throws, none of the callbacks below fire.
    val endpoint = session.run(timeoutMillis, previousBlockingGreeting)
    onGeneration(session.linkGeneration)
    // The same onEndpoint is also given to the session as onCarPlayEndpoint, so it may be invoked
    // from there too.
    onEndpoint(endpoint)
    // The read loop runs on the caller's thread after every callback above has fired.
    session.pumpIncomingForever()
}

/** BT 会话自报的本机 MAC；系统只给出占位地址 02:00:00:00:00:00 时记录提示。 */
private fun resolveBluetoothMac(context: Context, log: (String) -> Unit): String {
    // The placeholder check applies to whatever DeviceIdentity gives back (override, cache or one of
    // its read paths); the value is returned unchanged either way.
    val mac = DeviceIdentity.bluetoothMac(context)
    if (mac == DeviceIdentity.PLACEHOLDER_MAC) {
        log("BT: 系统未提供本机蓝牙地址，部分车机需要在设置中填写")
    }
    return mac
}
