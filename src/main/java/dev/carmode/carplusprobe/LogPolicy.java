/*
 * Decides whether LogBook writes a line: stages in DETAIL are high-volume telemetry, dropped
 * unless detailed logging is on or the occurrence is the first for its session key.
 */
package dev.carmode.carplusprobe;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class LogPolicy {
    private static final Set<String> DETAIL = new HashSet<>(Arrays.asList(
        "CMD_RX", "CMD_TX", "AUDIO_RX", "VIDEO_RECEIVED", "DECODE_OUTPUT",
        "FRAME_RENDERED", "M3_FRAME_SCHEDULED", "TOUCH_TX", "PEER_STATUS", "VIDEO_RATES",
        "VIDEO_LATENCY", "AUDIO_OUTPUT", "AUDIO_TIMING", "CARPLAY_AUDIO_TIMING"));

    /** Non-telemetry events are always kept; telemetry stages only when detailed
     * logging is on or it is their first occurrence. */
    public static boolean keep(String stage, boolean detailed, boolean first) {
        // Example: CMD_RX with detailed and first both false returns false; a stage outside DETAIL
        // always returns true.
        return detailed || first || !DETAIL.contains(stage);
    }
}
