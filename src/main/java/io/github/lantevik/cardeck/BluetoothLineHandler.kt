/*
 * Turns text lines from the Bluetooth iAP2 session into round state and logs. Control-step lines
 * and the link-ready line stamp round.progress with the current time, may set the round's handover
 * point, and refresh the attempt's Bluetooth summary. Negotiation lines set round.outcome;
 * availability and hotspot-order lines are only logged; any other line goes to the attempt trace.
 * firstRequest is shared with the caller and keeps the name and round-relative time of the first
 * control request only.
 */
package io.github.lantevik.cardeck

import android.os.SystemClock

import kotlin.jvm.internal.Ref

internal class BluetoothLineHandler(
    private val output: CarPlayOutput,
    private val round: CarPlayOutput.Attempt.Round,
    private val firstRequest: Ref.ObjectRef<Pair<String, Long>?>,
    private val attempt: CarPlayOutput.Attempt,
) : (String) -> Unit {
    override fun invoke(line: String) {
        val control = output.CONTROL_STEP.find(line)?.value
        when {
            control != null || line.startsWith("iap2 link ready") -> {
                // A leading "iap2 " is dropped from the match, so the checks below compare bare
                // names such as "tx=0x5702".
                val name = control?.removePrefix("iap2 ") ?: "link_ready"
                round.progress = name to SystemClock.elapsedRealtime()
                // link_ready sets the handover point only if none exists; a later first control
                // request still overwrites it.
                if (name == "link_ready" && round.handoverProgressAt == null) {
                    round.handoverProgressAt = round.progress.second
                }
                // The first control request sent marks the handover point of the round.
                if (firstRequest.element == null && (name == "tx=0x5702" || name == "tx=0x4300")) {
                    firstRequest.element = name to round.duration(SystemClock.elapsedRealtime())
                    round.handoverProgressAt = round.progress.second
                }
                attempt.summary.bluetooth(attempt.attemptId, attempt.bluetoothEvidence())
                attempt.logger.log("CARPLAY_PROTOCOL", "round=${round.number} $name")
            }
            line.startsWith("iap2 negotiation=") -> {
                // For "iap2 negotiation=ok extra" the outcome becomes "ok".
                round.outcome = line.substringAfter('=').substringBefore(' ')
                attempt.logger.log("CARPLAY_PROTOCOL", "round=${round.number} $line")
            }
            line.startsWith("iap2 availability ") || line.startsWith("iap2 hotspotOrder=") ->
                attempt.logger.log("CARPLAY_PROTOCOL", "round=${round.number} $line")
            else -> attempt.trace(line)
        }
    }
}
