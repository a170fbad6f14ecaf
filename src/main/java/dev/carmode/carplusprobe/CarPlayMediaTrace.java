/*
 * Keeps timing and counts for media PCM writes, logging event lines into a 16-entry ring of recent
 * events and rendering everything as one line through snapshot. Each data call is counted by gate
 * and then checked for its first non-silent sample, which is scanned once per gate run. A control
 * call or a change of gate restarts that scan. An engine hint of the stop state counts accepted
 * writes until an INIT or RESUME control clears it.
 */
package dev.carmode.carplusprobe;

import java.util.ArrayDeque;

final class CarPlayMediaTrace {
    enum Gate { ACCEPT, NO_INIT, STOP, PAUSE, EMPTY, OVERSIZE }

    /**
     * Indexed by Gate ordinal; this count includes writes with empty payloads.
     */
    private final long[] counts = new long[Gate.values().length];
    private final ArrayDeque<String> recent = new ArrayDeque<>(16);
    /**
     * A value of -1 means not yet seen, and snapshot prints it as -1.
     */
    private long firstData = -1, firstSignal = -1, firstAcceptedSignal = -1, lastData = -1;
    private long pcmAfterStop;
    /**
     * halfSample and lowByteNonzero carry one 16-bit sample's first byte across payload
     * boundaries.
     */
    private boolean halfSample, lowByteNonzero, signalSeen;
    private boolean engineReportedStop;
    private Gate previousGate;

    void engineHint(long relativeMs, int state) {
        // Only the exact state 0x30003 sets the flag; any other hint clears it.
        engineReportedStop = state == 0x30003;
        note(relativeMs, Protocol.hex(state) + (engineReportedStop ? "=STOP_HINT" : "=START_HINT"));
    }

    void control(long relativeMs, int operation, AudioProtocol.Event event) {
        // Only INIT or RESUME clear the stop flag; other control events leave it set.
        if (event.kind == AudioProtocol.Kind.INIT || event.kind == AudioProtocol.Kind.RESUME) engineReportedStop = false;
        note(relativeMs, (operation < 0 ? "" : Protocol.hex(operation) + "=") + event.kind
                + (event.format == null ? "" : "/" + event.format));
        // With no previous gate, the next data call logs a PCM line even if its gate is unchanged.
        previousGate = null;
        resetSignal();
    }

    // Notes the first nonzero sample after each gate change; a 16-bit sample may span two writes.
    void data(long relativeMs, Gate gate, AudioProtocol.Format format, byte[] payload) {
        counts[gate.ordinal()]++;
        // This runs before the empty check, so empty accepted writes still count after a stop
        // hint.
        if (engineReportedStop && gate == Gate.ACCEPT) pcmAfterStop++;
        if (payload.length == 0) return;
        lastData = relativeMs;
        if (firstData < 0) firstData = relativeMs;
        if (gate != previousGate) {
            note(relativeMs, "PCM/" + gate);
            previousGate = gate;
            resetSignal();
        }
        // Once a signal is seen, scanning stops until the next gate change or control call; a null
        // format or an OVERSIZE gate is never scanned.
        if (signalSeen || format == null || gate == Gate.OVERSIZE) return;
        // Silence is the midpoint 0x80 for unsigned 8-bit PCM and 0 for signed 16-bit PCM.
        int silence = format.bits == 8 ? 0x80 : 0;
        for (byte value : payload) {
            // For 16-bit data the first byte of each pair is kept as the low byte, so bytes 01 00
            // count as a signal through lowByteNonzero. For 8-bit data this branch is skipped, so
            // every byte is compared directly.
            if (format.bits == 16 && !halfSample) {
                lowByteNonzero = value != 0;
                halfSample = true;
            } else {
                halfSample = false;
                if (value != (byte) silence || lowByteNonzero) {
                    signalSeen = true;
                    if (firstSignal < 0) firstSignal = relativeMs;
                    if (gate == Gate.ACCEPT && firstAcceptedSignal < 0) firstAcceptedSignal = relativeMs;
                    note(relativeMs, "nonzero/" + gate);
                    return;
                }
            }
        }
    }

    private void resetSignal() { halfSample = lowByteNonzero = signalSeen = false; }

    private void note(long relativeMs, String description) {
        // At capacity the oldest entry is dropped before the new one is added.
        if (recent.size() == 16) recent.removeFirst();
        recent.addLast(relativeMs + ":" + description);
    }

    String snapshot() {
        StringBuilder text = new StringBuilder("source=OEM_MEDIA firstPcmMs=").append(firstData)
                .append(" firstNonzeroMs=").append(firstSignal)
                .append(" firstAcceptedNonzeroMs=").append(firstAcceptedSignal)
                .append(" lastPcmMs=").append(lastData);
        for (Gate gate : Gate.values()) text.append(' ').append(gate).append('=').append(counts[gate.ordinal()]);
        text.append(" acceptedPcmAfterStopHint=").append(pcmAfterStop).append(" recent=").append(recent);
        return text.toString();
    }
}
