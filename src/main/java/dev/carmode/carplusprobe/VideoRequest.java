/*
 * Maps the user's resolution mode to a requested width and height pair. forMode picks per mode:
 * the screen size, a balanced size capped at a 1920 long edge, a fixed 1280x720, or the car's own
 * size when valid. clamp and balanced keep sizes even and within 320x240 to 4096 bounds, and label
 * gives the display text for each mode.
 */
package dev.carmode.carplusprobe;

/** User-selected video request sizes. */
public final class VideoRequest {
    public static final int ORIGINAL = 0;
    public static final int BALANCED = 1;
    public static final int COMPATIBLE = 2;
    public static final int FOLLOW = 3;

    public static int defaultMode(SourceProfile source) { return ORIGINAL; }

    public static int[] sourceDefault(SourceProfile source, int[] screen) {
        return screen;
    }

    public static String label(int mode) {
        switch (mode) {
            case BALANCED: return "均衡尺寸";
            case COMPATIBLE: return "兼容尺寸";
            case FOLLOW: return "跟随车联设定";
            default: return "手机屏幕原始尺寸";
        }
    }

    public static int[] forMode(int mode, SourceProfile profile, int[] screen,
                                int followWidth, int followHeight) {
        if (mode == ORIGINAL) return screen;
        if (mode == BALANCED) return balanced(screen[0], screen[1]);
        // The compatible mode is always 1280x720, whatever the screen.
        if (mode == COMPATIBLE) return new int[] {1280, 720};
        // Car-supplied sizes outside 16..4096 fall back to sourceDefault, which returns the screen
        // size.
        if (mode == FOLLOW) return validProfile(followWidth, followHeight)
                ? new int[] {followWidth, followHeight} : sourceDefault(profile, screen);
        // Any value other than the four modes is rejected.
        throw new IllegalArgumentException("resolution mode");
    }

    public static boolean validProfile(int width, int height) {
        return width >= 16 && height >= 16 && width <= 4096 && height <= 4096;
    }

    public static int[] screen(int width, int height, boolean portrait) {
        int longEdge = Math.max(width, height);
        int shortEdge = Math.min(width, height);
        // Orients the edges, e.g. 2400x1080 with portrait true gives 1080 wide by 2400 high,
        // before clamping.
        return clamp(portrait ? shortEdge : longEdge, portrait ? longEdge : shortEdge);
    }

    public static int[] balanced(int width, int height) {
        int[] screen = clamp(width, height);
        int longEdge = Math.max(screen[0], screen[1]);
        if (longEdge <= 1920) return screen;
        // Scales so the long edge becomes 1920, then rounds down to even, e.g. 2560x1440 becomes
        // 1920x1080; the long arithmetic avoids int overflow.
        return new int[] {Math.max(320, (int) ((long) screen[0] * 1920 / longEdge) / 2 * 2),
                Math.max(240, (int) ((long) screen[1] * 1920 / longEdge) / 2 * 2)};
    }

    public static int[] clamp(int width, int height) {
        // Sizes too small for 320x240 are replaced by 1920x1080 rather than scaled up.
        if (width < 320 || height < 240) return new int[] {1920, 1080};
        int longEdge = Math.max(width, height);
        if (longEdge > 4096) {
            // Scales down keeping aspect so the long edge is 4096, e.g. 5000x2500 becomes
            // 4096x2048.
            width = (int) ((long) width * 4096 / longEdge);
            height = (int) ((long) height * 4096 / longEdge);
        }
        // Rounds down to an even value and enforces the 320x240 minimum.
        return new int[] {Math.max(320, width / 2 * 2), Math.max(240, height / 2 * 2)};
    }
}
