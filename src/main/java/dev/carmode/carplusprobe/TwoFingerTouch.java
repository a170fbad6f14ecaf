/*
 * Turns raw Android pointer events into one- or two-slot touch packets for a Sink. Per-slot ids
 * and mapped coordinates live in parallel arrays, and count says how many slots are live. event()
 * drives the state: DOWN fills slot 0, POINTER_DOWN adds slot 1, MOVE is rate-limited through
 * lastMove, and UP or POINTER_UP shrink count. Any malformed or unexpected input goes through
 * cancel(), which sends one action-3 packet and resets count.
 */
package dev.carmode.carplusprobe;

import android.view.MotionEvent;

/**
 * Narrow Android MotionEvent state machine for one- and two-finger touches
 * over the decoded video rectangle.
 *
 * The protocol names the primary as slot 0 and the secondary as slot 1; if
 * the primary lifts first, the secondary is compacted into slot 0. Any
 * stream break emits one explicit CANCEL packet.
 */
public final class TwoFingerTouch {
    /**
     * Minimum gap, in the units of now, between forwarded MOVE packets: a move 10 after the last
     * sent one is dropped, and one at 16 or later is sent.
     */
    private static final long MOVE_INTERVAL = 16L;

    public interface Sink {
        boolean send(TouchPacket touch);
    }

    private final Sink sink;
    private VideoGeometry geometry = VideoGeometry.fit(0, 0, 0, 0);
    private final int[] ids = new int[2];
    private final int[] x = new int[2];
    private final int[] y = new int[2];
    /**
     * Live slot count, 0 to 2; packet() replaces slot 1 with -1 unless count is 2.
     */
    private int count;
    private long lastMove;

    public TwoFingerTouch(Sink sink) {
        this.sink = sink;
    }

    public boolean pressed() {
        return count > 0;
    }

    public void geometry(VideoGeometry g) {
        // Cancelling first stops a live touch from continuing with coordinates mapped under the
        // old rectangle.
        cancel("GEOMETRY_CHANGED");
        geometry = g;
    }

    public void cancel(String reason) {
        // With nothing pressed this does nothing, so repeated cancels send only one packet.
        if (count <= 0) return;
        // The packet is built before count is cleared because packet() reads count to decide
        // whether slot 1 is included.
        TouchPacket packet = packet(3, reason);
        count = 0;
        sink.send(packet);
    }

    private TouchPacket packet(int action, String reason) {
        return TouchPacket.multi(
            action,
            x[0],
            y[0],
            count == 2 ? x[1] : -1,
            count == 2 ? y[1] : -1,
            reason);
    }

    /**
     * Returns the position of id in the event's arrays, or -1, which map() treats as failure.
     */
    private static int index(int id, int[] ids) {
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] == id) return i;
        }
        return -1;
    }

    private boolean map(int slot, int index, float[] xs, float[] ys) {
        // Fails for an unknown pointer or a point outside the video rectangle and leaves this
        // slot's coordinates untouched.
        if (index < 0 || !geometry.contains(xs[index], ys[index])) return false;
        int[] out = geometry.map(xs[index], ys[index]);
        x[slot] = out[0];
        y[slot] = out[1];
        return true;
    }

    /**
     * If the sink refuses a DOWN, tracking drops to zero, so later events are ignored until a new
     * DOWN; any other refused edge cancels the touch, so the peer is not left pressed.
     */
    private boolean send(int action, String reason) {
        if (sink.send(packet(action, reason))) return true;
        if (action == 0) count = 0; else cancel(reason + "_FAILED");
        return false;
    }

    public void event(
        int rawAction,
        int[] ids,
        float[] xs,
        float[] ys,
        long now,
        boolean outputReady) {
        // The low byte holds the action and the bits above it hold the pointer index; 0x105 gives
        // action 5, pointer 1.
        int action = rawAction & 0xff;
        int pointer = rawAction >>> 8;
        if (ids.length != xs.length || ids.length != ys.length
            || ids.length < 1 || ids.length > 2
            || pointer >= ids.length) {
            cancel("UNSUPPORTED_POINTERS");
            return;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            // A DOWN while tracking means the previous stream ended without an UP.
            cancel("REPLACED_DOWN");
            // A new touch starts only from a single pointer inside the video.
            if (!outputReady || ids.length != 1) return;
            if (!map(0, 0, xs, ys)) return;
            this.ids[0] = ids[0];
            count = 1;
            lastMove = now;
            send(0, "DOWN");
            return;
        }

        if (action == MotionEvent.ACTION_CANCEL) {
            cancel("ANDROID_CANCEL");
            return;
        }
        // With no live touch, stray moves and lifts are ignored without a packet.
        if (count == 0) return;
        if (!outputReady) {
            cancel("OUTPUT_NOT_READY");
            return;
        }

        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            if (count != 1 || ids.length != 2 || ids[pointer] == this.ids[0]
                || ids[0] == ids[1]) {
                cancel("POINTER_DOWN_INVALID");
                return;
            }
            // Slot 0 is remapped too, so both coordinates in the packet come from this event.
            if (!map(0, index(this.ids[0], ids), xs, ys) || !map(1, pointer, xs, ys)) {
                cancel("POINTER_DOWN_INVALID");
                return;
            }
            this.ids[1] = ids[pointer];
            count = 2;
            // Resetting lastMove makes the next MOVE wait a full MOVE_INTERVAL after the
            // pointer-down packet.
            lastMove = now;
            // The new pointer always occupies slot 1.
            send((1 << 8) | MotionEvent.ACTION_POINTER_DOWN, "POINTER_DOWN");
            return;
        }

        // A real lift must arrive as a pointer-up, not as a missing pointer.
        if (ids.length != count) {
            // For example, two tracked pointers but an event that carries only one.
            cancel("POINTER_LOST");
            return;
        }

        // Require every tracked pointer to remain over the video.
        for (int slot = 0; slot < count; ++slot) {
            // Slots are looked up by id rather than position, so a reordering of pointers still
            // maps each slot correctly.
            if (!map(slot, index(this.ids[slot], ids), xs, ys)) {
                cancel("LEAVE_VIDEO_OR_POINTER_LOST");
                return;
            }
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // Dropped moves have already updated x and y, so the next sent MOVE carries the latest
            // position.
            if (now - lastMove >= MOVE_INTERVAL) {
                lastMove = now;
                send(2, "MOVE");
            }
            return;
        }
        if (action == MotionEvent.ACTION_POINTER_UP && count == 2) {
            int lifted = ids[pointer] == this.ids[0] ? 0 : 1;
            if (!send(
                (lifted << 8) | MotionEvent.ACTION_POINTER_UP,
                "POINTER_UP")) return;
            // Compaction happens after sending, so the POINTER_UP packet still lists both pointers
            // in their original slots.
            if (lifted == 0) {
                this.ids[0] = this.ids[1];
                x[0] = x[1];
                y[0] = y[1];
            }
            count = 1;
            return;
        }
        if (action == MotionEvent.ACTION_UP && count == 1) {
            send(1, "UP");
            count = 0;
            return;
        }
        // Reached by, for example, ACTION_UP while two pointers are tracked, or POINTER_UP with
        // only one.
        cancel("UNEXPECTED_ACTION");
    }
}
