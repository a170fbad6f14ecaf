/*
 * Tracks one pending permission flow at a time. queue stores an action and advance issues REQUEST
 * once. result and returned record how the dialog or the settings screen ended. The next advance
 * then yields CONTINUE, EXPLAIN or STOP and clears the slot.
 */
package dev.carmode.carplusprobe;

import android.Manifest;

final class CarPlayPermissions {
    enum Action {SELECT, SELECT_FOR_PROFILE, SELECT_AND_CONNECT, CONNECT}
    enum Stage {QUEUED, REQUESTING, RESULT, INTERRUPTED, SETTINGS, RETURNED}
    enum Decision {WAIT, REQUEST, CONTINUE, EXPLAIN, STOP}

    Action action;
    Stage stage;

    // Nearby Wi-Fi is requested only by direct connection, never by profile population.
    static String[] missing(Action action, boolean hasBluetooth, boolean hasNearby) {
        if (action == Action.CONNECT && !hasNearby) {
            return hasBluetooth ? new String[]{Manifest.permission.NEARBY_WIFI_DEVICES}
                    : new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES};
        }
        // With both permissions held, the array is empty; when Bluetooth is missing it is always
        // listed first.
        return hasBluetooth ? new String[0] : new String[]{Manifest.permission.BLUETOOTH_CONNECT};
    }

    void queue(Action nextAction) {
        // The first queued action wins, and later queue calls are ignored until clear.
        if (action != null) return;
        action = nextAction;
        stage = Stage.QUEUED;
    }

    void result(boolean interrupted) {
        // A result that arrives outside REQUESTING is ignored.
        if (stage == Stage.REQUESTING) stage = interrupted ? Stage.INTERRUPTED : Stage.RESULT;
    }

    /**
     * Unlike queue, this replaces any pending action.
     */
    void openSettings(Action nextAction) {
        action = nextAction;
        stage = Stage.SETTINGS;
    }

    void returned() {
        if (stage == Stage.SETTINGS) stage = Stage.RETURNED;
    }

    Decision advance(boolean active, boolean granted) {
        // Nothing happens while no action is held, the caller is inactive, or a dialog or the
        // settings screen is still open.
        if (action == null || !active || stage == Stage.REQUESTING || stage == Stage.SETTINGS) return Decision.WAIT;
        if (!granted && stage == Stage.QUEUED) {
            stage = Stage.REQUESTING;
            return Decision.REQUEST;
        }
        // Granted always continues. A denial after a normal RESULT asks for EXPLAIN. A denial
        // after INTERRUPTED or RETURNED stops. Every path through here clears the slot.
        Decision decision = granted ? Decision.CONTINUE : stage == Stage.RESULT ? Decision.EXPLAIN : Decision.STOP;
        clear();
        return decision;
    }

    void clear() {
        action = null;
        stage = null;
    }
}
