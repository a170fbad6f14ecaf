/*
 * One TOUCH-channel edge, single- or two-pointer, as LoopbackSession queues it through
 * TouchSender. single() wraps SingleTouch's event types, multi() TwoFingerTouch's masked actions;
 * start/end/move classify the edge for the session's owner guards, remaining() is the gesture
 * state an edge leaves open and cancel() the packet that releases that state.
 *
 * Wire form: the frame id is `id`, the body (before Handshake.touch encrypts it) is built with
 * Protocol.fields, varint fields only:
 *   field 1  action  0 down, 1 up, 2 move, 3 cancel, (slot<<8)|5 pointer down, (slot<<8)|6 pointer up
 *   field 2  x of slot 0, field 3  y of slot 0
 *   field 4  x of slot 1, field 5  y of slot 1 (present only when two pointers are down)
 * Single packets use id 0x68002 DOWN, 0x68003 UP, 0x68004 MOVE with action 0, 1, 2; two-pointer
 * packets use id 0x68005 (MULTI) with TwoFingerTouch's action. Coordinates are in the session's
 * touch size. Example: single(0x68004, 10, 300, r).body() = 08 02 10 0A 18 AC 02.
 */
package dev.carmode.carplusprobe;

/** Immutable touch edge with its field-encoded body. */
public final class TouchPacket {
    public static final int MULTI = 0x68005;

    /** Frame id on TOUCH; for single packets the event type. */
    public final int id;
    public final int action;
    public final String reason;
    final int x0, y0, x1, y1;

    private TouchPacket(int id, int action, int x0, int y0, int x1, int y1, String reason) {
        this.id = id; this.action = action; this.reason = reason;
        this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
    }

    /** Unknown event types get action -1, which allowed() rejects. */
    public static TouchPacket single(int eventType, int x, int y, String reason) {
        int action = eventType == SingleTouch.DOWN ? 0 : eventType == SingleTouch.UP ? 1
                : eventType == SingleTouch.MOVE ? 2 : -1;
        return new TouchPacket(eventType, action, x, y, -1, -1, reason);
    }

    /** x1 and y1 are -1 when only one pointer is down. */
    public static TouchPacket multi(int action, int x0, int y0, int x1, int y1, String reason) {
        return new TouchPacket(MULTI, action, x0, y0, x1, y1, reason);
    }

    public byte[] body() {
        return points() == 2 ? Protocol.fields(1, action, 2, x0, 3, y0, 4, x1, 5, y1)
                : Protocol.fields(1, action, 2, x0, 3, y0);
    }

    public int points() { return x1 >= 0 && y1 >= 0 ? 2 : 1; }
    public boolean start() { return action == 0; }
    public boolean end() { return action == 1 || action == 3; }
    public boolean move() { return action == 2; }

    /**
     * The state left open after this edge, null after an ending edge. A pointer-up keeps the other
     * pointer, compacted into slot 0.
     */
    public TouchPacket remaining() {
        if (end()) return null;
        if ((action & 0xff) != 6) return this;
        return (action >>> 8) == 0 ? multi(2, x1, y1, -1, -1, reason) : multi(2, x0, y0, -1, -1, reason);
    }

    /** Single: UP at the held coordinates; two-pointer: action 3 listing the held pointers. */
    public TouchPacket cancel(String reason) {
        return id == MULTI ? multi(3, x0, y0, x1, y1, reason) : single(SingleTouch.UP, x0, y0, reason);
    }

    /**
     * Every point passes SingleTouch.allowed as an UP when this edge ends the gesture, as a DOWN
     * for any other known action: in 0..4095, and unless ending, ready and inside w x h.
     */
    public boolean allowed(boolean live, boolean ready, int w, int h) {
        int as = end() ? SingleTouch.UP : action >= 0 ? SingleTouch.DOWN : -1;
        return SingleTouch.allowed(as, x0, y0, live, ready, w, h)
                && (points() == 1 || SingleTouch.allowed(as, x1, y1, live, ready, w, h));
    }
}
