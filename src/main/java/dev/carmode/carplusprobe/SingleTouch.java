/*
 * Turns single-finger view coordinates into video coordinates through a VideoGeometry and sends
 * them through a Sink as DOWN, MOVE and UP. Once the sink accepts a DOWN, the press is always
 * finished by one UP, whether from lifting the finger, leaving the video rectangle, a failed MOVE,
 * a new DOWN or a geometry change. MOVEs closer together than 16 ms are not sent, but they still
 * update the last point, so the UP lands where the finger actually was.
 */
package dev.carmode.carplusprobe;

/**
 * 单指触控状态机。只在视频渲染矩形内发送 DOWN/MOVE，保证每个 DOWN 都以 UP 结束；
 * MOVE 至少间隔 16 毫秒。
 */
public final class SingleTouch {
    public interface Sink {
        boolean send(int action, int x, int y, String reason);
    }

    public static final int DOWN = 0x00068002;
    public static final int UP = 0x00068003;
    public static final int MOVE = 0x00068004;

    private final Sink sink;
    private VideoGeometry geometry = VideoGeometry.fit(0, 0, 0, 0);
    private boolean down;
    private int lastX;
    private int lastY;
    private long lastMove;

    public SingleTouch(Sink sink) { this.sink = sink; }

    /**
     * Example: with a 1920-wide video, x=1920 is rejected for DOWN but allowed for UP; anything at
     * or beyond 4096, or negative, is always rejected.
     */
    public static boolean allowed(int action, int x, int y, boolean active,
                                  boolean sizeKnown, int videoWidth, int videoHeight) {
        if (!active || x < 0 || y < 0 || x >= 4096 || y >= 4096) return false;
        if (action == UP) return true;
        return (action == DOWN || action == MOVE) && sizeKnown && x < videoWidth && y < videoHeight;
    }

    public void geometry(VideoGeometry value) {
        // Releases any active press under the old mapping before the mapping changes.
        cancel("GEOMETRY_CHANGED");
        geometry = value;
    }

    public boolean down(float x, float y, long uptimeMillis, boolean active) {
        cancel("REPLACED_DOWN");
        if (!active || !geometry.contains(x, y)) return false;
        int[] mapped = geometry.map(x, y);
        lastX = mapped[0];
        lastY = mapped[1];
        lastMove = uptimeMillis;
        // The press counts as active only if the sink accepted the DOWN.
        down = sink.send(DOWN, lastX, lastY, "DOWN");
        return down;
    }

    public void move(float x, float y, long uptimeMillis) {
        if (!down) return;
        if (!geometry.contains(x, y)) {
            cancel("LEAVE_VIDEO_BOUNDS");
            return;
        }
        int[] mapped = geometry.map(x, y);
        lastX = mapped[0];
        lastY = mapped[1];
        // Example: moves at 100, 110 and 116 ms after the DOWN send at 100 and 116; the one at 110
        // only updates the last point.
        if (uptimeMillis - lastMove >= 16) {
            lastMove = uptimeMillis;
            if (!sink.send(MOVE, lastX, lastY, "MOVE")) cancel("MOVE_FAILED");
        }
    }

    public void up(float x, float y) {
        if (!down) return;
        // An UP outside the rectangle reuses the last mapped point inside it.
        if (geometry.contains(x, y)) {
            int[] mapped = geometry.map(x, y);
            lastX = mapped[0];
            lastY = mapped[1];
        }
        cancel("UP");
    }

    public void cancel(String reason) {
        if (!down) return;
        // Cleared before sending, so a failing sink cannot cause a second UP; the UP result is not
        // checked.
        down = false;
        sink.send(UP, lastX, lastY, reason);
    }

    public boolean pressed() { return down; }
}
