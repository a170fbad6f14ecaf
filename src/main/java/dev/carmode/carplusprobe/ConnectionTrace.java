/*
 * Builds a one-line diagnostic summary of a single output connection. It keeps first-occurrence
 * milestones and attempt events as millisecond offsets from started, plus the first fault. CarPlay
 * attempt state is keyed by a rising attempt id. finish freezes all further updates, and summary
 * reports the elapsed time up to the end, or up to now while still running.
 */
package dev.carmode.carplusprobe;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class ConnectionTrace {
    final String id = UUID.randomUUID().toString();
    final String output;
    private final long started;
    private final Map<String, Long> milestones = new LinkedHashMap<>();
    private String last = "begin", firstFault = "none", reason = "active", carPlay = "none", carPlaySuccess = "none";
    private String carPlayScreen = "", bluetooth = "";
    private final Map<String, Long> attemptEvents = new LinkedHashMap<>();
    private boolean outputEnded;
    /**
     * ended stays -1 until finish runs. A carPlayAttempt of 0 means no attempt was seen, and
     * summary then omits the attempt fields.
     */
    private long ended = -1, carPlayAttempt;

    ConnectionTrace(String output, long started) {
        this.output = output;
        this.started = started;
    }

    /**
     * Rejects updates after finish and updates for stale ids. A higher id resets all per-attempt
     * state, so events for attempt 3 that arrive after attempt 4 began are dropped.
     */
    private boolean attempt(long id) {
        if (ended >= 0 || id < carPlayAttempt) return false;
        if (id > carPlayAttempt) {
            carPlayAttempt = id;
            carPlay = id + "/begin";
            carPlaySuccess = "begin";
            carPlayScreen = "";
            bluetooth = "";
            attemptEvents.clear();
            outputEnded = false;
        }
        return true;
    }

    void carPlayScreen(long id, String screen) { if (attempt(id)) carPlayScreen = screen; }

    void carPlayBluetooth(long id, String state) { if (attempt(id)) bluetooth = state; }

    void carPlayEvent(long id, String event, long at) {
        if (!attempt(id)) return;
        // Only the first time of each event name is kept.
        attemptEvents.putIfAbsent(event, at - started);
        // Only the first output_end_ event sets the phase: output_end_idle on attempt 4 gives
        // 4/idle.
        if (!outputEnded && event.startsWith("output_end_")) {
            outputEnded = true;
            carPlay = id + "/" + event.substring("output_end_".length());
        }
    }

    boolean carPlayState(long id, String phase, String state, long at) {
        // After the output ended, only a state for that same ended phase is accepted.
        if (!attempt(id) || outputEnded && !carPlay.equals(id + "/" + phase)) return false;
        carPlay = id + "/" + phase;
        carPlaySuccess = state;
        // A begin state records no milestone; any other state adds a CARPLAY_-prefixed milestone
        // once.
        if (!state.equals("begin")) milestone("CARPLAY_" + state, at);
        return true;
    }

    private void milestone(String event, long at) {
        // Repeats keep their first offset, and last names the most recently added milestone.
        if (!milestones.containsKey(event)) {
            milestones.put(event, at - started);
            last = event;
        }
    }

    void observe(String event, long at) {
        if (ended >= 0) return;
        switch (event) {
            case "PORT_CONNECTED":
            case "HANDSHAKE_COMPLETE":
            case "VIDEO_RECEIVED":
            case "EASYCONN_FORMAT":
            case "EASYCONN_VIDEO_SENT":
            case "FRAME_RENDERED":
            case "WEBRTC_VIDEO_RECEIVED":
            case "WEBRTC_VIDEO_DISPLAYED":
                milestone(event, at);
                break;
            case "PEER_EOF":
            case "TRANSPORT_FAILED":
            case "PEER_TIMEOUT":
                // Transport losses are also logged as native_ events under the current attempt,
                // when one exists.
                if (carPlayAttempt > 0) carPlayEvent(carPlayAttempt, "native_" + event, at);
                // falls through: transport losses are also faults
            case "AUDIO_LANE_DISABLED":
            case "AUDIO_OUTPUT_RECOVERING":
            case "CARPLAY_PREVIEW_FAILED":
            case "WEBRTC_NEGOTIATION_FAILED":
            case "AUDIO_TIMING_ANOMALY":
                fault(event, at);
                break;
            default:
                // Names not listed still count as faults by their suffix.
                if (event.endsWith("_FAILED") || event.endsWith("_TIMEOUT")) {
                    fault(event, at);
                }
        }
    }

    void fault(String event, long at) {
        // Only the first fault is kept, and none are recorded after finish.
        if (ended >= 0 || !firstFault.equals("none")) return;
        firstFault = event + "@" + (at - started) + "ms";
    }

    void finish(String outcome, long at) {
        // The first finish call fixes the reason and the end time.
        if (ended >= 0) return;
        reason = outcome;
        ended = at;
    }

    String summary(long now) {
        return "output=" + output + " end=" + reason + " lastSuccess=" + last +
                " firstFault=" + firstFault + " carPlayAttemptPhase=" + carPlay +
                " carPlayLastSuccess=" + carPlaySuccess +
                " totalMs=" + ((ended >= 0 ? ended : now) - started) +
                " milestonesMs=" + milestones +
                (carPlayAttempt == 0 ? "" : " outputAttemptStatus=" +
                        (outputEnded || ended >= 0 ? "ended" : "in_progress") +
                        " attemptEventsMs=" + attemptEvents) +
                (bluetooth.isEmpty() ? "" : " bluetooth={" + bluetooth + "}") +
                (carPlayScreen.isEmpty() ? "" : " " + carPlayScreen);
    }
}
