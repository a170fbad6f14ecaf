/*
 * Encodes and decodes EasyConnection messages in two little-endian header layouts, lists
 * neighbouring last-octet address suffixes to probe, and negotiates video capture sizes. read and
 * write mirror each other: write builds the header that read checks, and both cap a whole message
 * at MAX_PACKET bytes. Capture parses a 32-byte video request into a display size and a first-tier
 * capture size, and can derive smaller tiers from it. ResolutionPlan works under its own lock and
 * remembers, per peer, which Capture is in force and which lower or requested size is pending as a
 * retry. It compares Captures by identity, so callers must hand back the exact object it returned.
 */
package dev.carmode.carplusprobe;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Byte-exact EasyConnection wire formats. */
public final class EasyConnWire {
    static final int INVITE = 0x2AB2;
    static final int VIDEO = 0x2AA8;
    static final int CONTROL = 0x2AA9;
    static final int BUSINESS = 0x2AAA;

    static final int MAX_PACKET = 0x10000;
    static final int MAX_FRAME = 0x400000;
    /**
     * A shared zero-length body that read returns for empty messages, so they allocate nothing;
     * the shown code never writes into it.
     */
    static final byte[] EMPTY = new byte[0];

    /**
     * command and extra come from the header; extra is always 0 in the 8-byte layout, and body
     * holds exactly the payload bytes that follow the header.
     */
    final int command, extra;
    final byte[] body;

    private EasyConnWire(int command, int extra, byte[] body) {
        this.command = command; this.extra = extra; this.body = body;
    }

    /**
     * All wire integers are little-endian; these helpers set that order so callers never get
     * ByteBuffer's default big-endian order by mistake.
     */
    static ByteBuffer buffer(int bytes) { return ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN); }
    static ByteBuffer wrap(byte[] bytes) { return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN); }

    /** True only for the one renderer build that reports mirror-view coordinates. */
    static boolean usesMirrorViewCoordinates(String packageName, String sdkVersion, String channel,
                                             int versionCode) {
        return "net.easyconn".equals(packageName) && "1.1.5.3".equals(sdkVersion) &&
                "80010000".equals(channel) && versionCode == 0;
    }

    /** Reads one framed message: a 16-byte checked header with TCP framing, otherwise an 8-byte header. */
    static EasyConnWire read(DataInputStream input, boolean tcpFraming) throws IOException {
        ByteBuffer header = buffer(tcpFraming ? 16 : 8);
        input.readFully(header.array());
        int command, total, extra;
        if (tcpFraming) {
            // The 16-byte layout holds the command, the total length including the header, command
            // XOR total as a check, and then extra. Example: command 5 with a 4-byte body gives
            // total 20 and check 17.
            command = header.getInt();
            total = header.getInt();
            int checksum = header.getInt();
            if (total < 16 || total > MAX_PACKET || checksum != (command ^ total))
                throw new IOException("亿连业务包头无效");
            // The total counted the header, so subtracting 16 leaves the length of the body still
            // to be read.
            total -= 16;
            extra = header.getInt();
        } else {
            // The 8-byte layout holds a 16-bit command, a 16-bit body length that does not count
            // the header, and four bytes that must be zero; any other value is rejected.
            command = header.getShort() & 0xffff;
            total = header.getShort() & 0xffff;
            if (8 + total > MAX_PACKET || header.getInt() != 0)
                throw new IOException("车机请求了未支持的扩展媒体通道");
            extra = 0;
        }
        // readFully blocks until the whole body has arrived and throws EOFException if the stream
        // ends first.
        byte[] body = total == 0 ? EMPTY : new byte[total];
        input.readFully(body);
        return new EasyConnWire(command, extra, body);
    }

    static void write(OutputStream output, boolean tcpFraming, int command, int extra,
                      byte[] body) throws IOException {
        // total counts the header. Rejecting anything above MAX_PACKET also guarantees that the
        // 8-byte layout's body length, at most 0xFFF8, fits its unsigned 16-bit field.
        int total = body.length + (tcpFraming ? 16 : 8);
        if (total > MAX_PACKET) throw new IOException("亿连数据包过大");
        ByteBuffer out = buffer(total);
        // Writes the same XOR check that read verifies. In the 8-byte layout only the low 16 bits
        // of command are kept and extra is not sent.
        if (tcpFraming) out.putInt(command).putInt(total).putInt(command ^ total).putInt(extra);
        else out.putShort((short) command).putShort((short) body.length).putInt(0);
        // Header and body go out together in a single write call.
        output.write(out.put(body).array());
    }

    /** Candidate last-octet suffixes within the base's subnet, starting after base and wrapping around. */
    static int[] scanSuffixes(int base, int hostPrefixBits) {
        // Out-of-range inputs give an empty array rather than an exception.
        if (hostPrefixBits < 1 || hostPrefixBits > 30 || base < 0 || base > 0xff) return new int[0];
        // Prefixes shorter than /24 are treated as /24, so at most 256 suffixes within the last
        // octet are walked.
        int networkPrefix = Math.max(24, hostPrefixBits);
        int suffixCount = 1 << (32 - networkPrefix);
        // first is the lowest suffix of the block that contains base. Example: base 20 with a /28
        // prefix gives a block size of 16 and first 16.
        int first = base & ~(suffixCount - 1);
        int[] candidates = new int[Math.max(0, suffixCount - 1)];
        int count = 0;
        for (int offset = 1; offset < suffixCount; offset++) {
            // Offsets start at 1, so base itself is never a candidate. Continuing the /28 example,
            // the order is 21 to 30 and then 17 to 19, with 16 and 31 skipped: 13 entries.
            int candidate = first + ((base - first + offset) % suffixCount);
            // For a /24 or longer prefix, the subnet's network and broadcast addresses are skipped.
            if (hostPrefixBits >= 24 && (candidate == first || candidate == first + suffixCount - 1)) continue;
            candidates[count++] = candidate;
        }
        // Trims the slots left unused by skipped addresses; with a prefix shorter than /24 nothing
        // is skipped, and all 255 other suffixes are returned.
        return Arrays.copyOf(candidates, count);
    }

    /** Negotiated video capture size, stepping down through fixed resolution tiers. */
    public static final class Capture {
        /**
         * Tiers run from largest to smallest. Each pair limits the long edge and the short edge,
         * whatever the orientation.
         */
        private static final int[][] LIMITS = {{2560, 1440}, {1920, 1080}, {1280, 720}, {854, 480}};

        final boolean extended;
        final int displayWidth, displayHeight, width, height, fps;
        /**
         * tier is 0 for a Capture built from the request, the LIMITS index after a step down, and
         * -1 for a size taken as requested.
         */
        private final int tier;

        Capture(byte[] verified) throws IOException {
            if (verified.length != 32) throw new IOException("车机请求了未支持的视频配置长度 " + verified.length);
            // Fields as read here: unsigned 16-bit width at 0 and height at 2, frame rate at 4,
            // codec at 8, bitrate at 20, and flag bytes between 24 and 29; unchecked bytes are
            // ignored.
            ByteBuffer values = wrap(verified);
            displayWidth = values.getShort() & 0xffff;
            displayHeight = values.getShort() & 0xffff;
            int requestedFps = values.getInt();
            int codec = values.getInt();
            int requestedBitrate = values.getInt(20);
            if (displayWidth < 16 || displayWidth > 4096 || displayHeight < 16 ||
                    displayHeight > 4096 || requestedFps < 0 || requestedFps > 60 ||
                    codec != 2 || requestedBitrate < 0 || requestedBitrate > 100_000_000 ||
                    (verified[24] & 0xf0) != 0 || (verified[26] & 0xff) > 4 ||
                    verified[27] != 0 || verified[28] != 0)
                throw new IOException("车机请求了未支持的视频规格 " +
                        displayWidth + "×" + displayHeight + " codec=" + codec);

            // Any nonzero byte 29 makes reply one byte longer.
            extended = verified[29] != 0;
            tier = 0;
            // Example: a 3840×1600 display gives min(2560/3840, 1440/1600) = 0.667, so the capture
            // becomes 2560×1066. A display already within 2560×1440 keeps scale 1.
            double scale = scaleFor(displayWidth, displayHeight, LIMITS[tier]);
            // Fit the display into the first tier and round down to even dimensions.
            width = even(displayWidth * scale);
            height = even(displayHeight * scale);
            if (width < 16 || height < 16) throw new IOException("车机协商视频尺寸过小");
            // A requested rate of 0 is taken as 30 frames per second.
            fps = requestedFps == 0 ? 30 : requestedFps;
        }

        /**
         * Copies the display size, the extended flag and fps from another Capture, so every
         * derived size still refers back to the same display.
         */
        private Capture(Capture display, int width, int height, int tier) {
            displayWidth = display.displayWidth;
            displayHeight = display.displayHeight;
            extended = display.extended;
            fps = display.fps;
            this.tier = tier;
            this.width = width;
            this.height = height;
        }

        /**
         * Sizes accepted from a caller must have even sides between 16 and 4096.
         */
        private static boolean validSource(int width, int height) {
            return width >= 16 && height >= 16 && width <= 4096 && height <= 4096 &&
                    (width & 1) == 0 && (height & 1) == 0;
        }

        private static double scaleFor(int displayWidth, int displayHeight, int[] limit) {
            int longEdge = Math.max(displayWidth, displayHeight);
            int shortEdge = Math.min(displayWidth, displayHeight);
            // Capped at 1, so a size is only ever scaled down, never up.
            return Math.min(1, Math.min((double)limit[0] / longEdge, (double)limit[1] / shortEdge));
        }

        /**
         * Example: 2559.9999999999995 becomes 2560, and 1066.67 becomes 1066.
         */
        private static int even(double value) {
            // The small epsilon absorbs floating-point error before rounding down to an even value.
            return (int)Math.floor(value + 1.0e-9) & ~1;
        }

        private Capture smaller() {
            // Try each lower tier in turn; give up once a side would fall below 16 pixels.
            double displayScale = Math.min((double) displayWidth / width, (double) displayHeight / height);
            for (int i = tier + 1; i < LIMITS.length; i++) {
                int nextWidth = even(width * Math.min(displayScale, scaleFor(width, height, LIMITS[i])));
                int nextHeight = even(height * Math.min(displayScale, scaleFor(width, height, LIMITS[i])));
                if (nextWidth < 16 || nextHeight < 16) return null;
                // Both sides must shrink; a tier that leaves either side equal is passed over.
                if (nextWidth < width && nextHeight < height)
                    return new Capture(this, nextWidth, nextHeight, i);
            }
            return null;
        }

        byte[] reply() {
            // The leading 2 matches the only codec value the constructor accepts. When extended is
            // set, the ninth byte stays zero.
            return buffer(extended ? 9 : 8).putInt(2).putShort((short) width)
                    .putShort((short) height).array();
        }

        /**
         * The frame rate asked of the source is capped at 30, even though the request may allow up
         * to 60.
         */
        int[] sourceRequest() { return new int[]{width, height, Math.min(30, fps)}; }

        /** Shifts a coordinate by half the crop between the display axis and the source fitted to it. */
        private static int mirrorPanelCoordinate(int start, int displayAxis, int otherDisplayAxis,
                                                 int sourceAxis, int otherSourceAxis) {
            // Computed in long so the product cannot overflow.
            int visibleAxis = (int)((long)sourceAxis * otherDisplayAxis / otherSourceAxis);
            // Example: a 1920×720 display with a 1280×720 source gives, for x, a visible width of
            // 1280 and a crop of 640, so x moves by 640. For y, the visible 1080 exceeds 720, so
            // the crop is 0 and y is unchanged. An odd crop is rounded down to even before it is
            // added.
            int crop = displayAxis - Math.min(displayAxis, visibleAxis);
            return start + (crop / 2) * 2;
        }

        /**
         * The coordinate passes through unchanged unless the caller asks for the mirror mapping.
         */
        int panelX(int x, boolean experimentalMirrorMapping) {
            return experimentalMirrorMapping ? mirrorPanelCoordinate(
                    x, displayWidth, displayHeight, width, height) : x;
        }

        int panelY(int y, boolean experimentalMirrorMapping) {
            return experimentalMirrorMapping ? mirrorPanelCoordinate(
                    y, displayHeight, displayWidth, height, width) : y;
        }
    }

    /** Tracks the capture size chosen per peer and any pending lower or native retry. */
    public static final class ResolutionPlan {
        private String phone;
        /**
         * selected is the Capture last handed out. retry is a pending lower tier or native size
         * that choose keeps applying to later requests from the same peer and display.
         */
        private Capture selected, retry;

        synchronized Capture choose(String fingerprint, Capture display, int requestedWidth, int requestedHeight) {
            // A different peer or display size discards any pending retry.
            if (!fingerprint.equals(phone) || selected == null ||
                    selected.displayWidth != display.displayWidth ||
                    selected.displayHeight != display.displayHeight) retry = null;
            phone = fingerprint;
            boolean validSource = Capture.validSource(requestedWidth, requestedHeight);
            // With no retry pending, a valid requested size is used as is, with tier -1; otherwise
            // the negotiated display Capture itself is returned. With a retry pending, the
            // requested size is used only if it fits within the retry size, otherwise the retry
            // size is used, and either way the retry's tier is kept.
            if (retry == null) selected = validSource
                    ? new Capture(display, requestedWidth, requestedHeight, -1) : display;
            else selected = validSource && requestedWidth <= retry.width &&
                            requestedHeight <= retry.height
                    ? new Capture(display, requestedWidth, requestedHeight, retry.tier)
                    : new Capture(display, retry.width, retry.height, retry.tier);
            // Most calls create a new Capture, so tryNativeAfter and lowerAfter act only on the
            // object returned last.
            return selected;
        }

        /**
         * After a fallback tier was chosen, gives the requested size one more try.
         * Returns false when no retry is made.
         */
        synchronized boolean tryNativeAfter(Capture fallback, int width, int height) {
            // Needs the exact current Capture, a nonnegative tier, no pending retry, and a valid
            // size that differs from the current one; in any other case nothing changes.
            if (fallback == null || fallback != selected || retry != null ||
                    fallback.tier < 0 || !Capture.validSource(width, height) ||
                    (fallback.width == width && fallback.height == height)) return false;
            // The retry has tier -1, so a later lowerAfter on it starts its search again from the
            // largest tier.
            retry = new Capture(fallback, width, height, -1);
            selected = retry;
            return true;
        }

        /**
         * null when no retry is pending.
         */
        synchronized Capture nextRequest() { return retry; }

        /** Steps down one tier after the selected capture failed; null when no lower tier fits. */
        synchronized Capture lowerAfter(Capture timedOut) {
            // A Capture that is no longer selected is ignored, so a late failure report for an old
            // size cannot step down a second time.
            if (timedOut == null || selected != timedOut) return null;
            Capture fallback = timedOut.smaller();
            // When no lower tier fits, selected and retry stay as they were.
            if (fallback != null) retry = fallback;
            if (fallback != null) selected = fallback;
            return fallback;
        }
    }
}
