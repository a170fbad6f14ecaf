/*
 * Stand-in source's H.264 builder: the stream that LoopbackSource sends on VIDEO. It writes
 * its own parameter sets for the negotiated size (Constrained Baseline SPS with cropping, CAVLC PPS)
 * and real slices against them: an IDR whose macroblocks are all I_16x16 predictions with no
 * residual (a flat mid-grey picture any decoder accepts, six bits a macroblock, so a 320x470 IDR
 * still fits a 512-byte codec input buffer), and P pictures whose macroblocks are all skipped. chunk() returns one Annex-B access unit, SPS and PPS ahead of each IDR, ended by an AUD
 * so the receiver's splitter releases the picture at once. Bits go through Writer, which adds the
 * exp-Golomb codes, the RBSP stop bit and the emulation-prevention bytes.
 */
package dev.carmode.source;

import java.io.ByteArrayOutputStream;

final class SyntheticAvc {
    static final byte[] AUD = {0, 0, 0, 1, 0x09, (byte) 0xF0};
    private final int widthMbs, heightMbs;
    private final byte[] sps, pps;
    private int frameNum, idrId;

    SyntheticAvc(int width, int height) {
        // 4:2:0 crops in steps of two pixels, so an odd size is rounded up to even.
        width += width & 1;
        height += height & 1;
        widthMbs = (width + 15) / 16;
        heightMbs = (height + 15) / 16;
        int mbs = widthMbs * heightMbs;
        int cropRight = (widthMbs * 16 - width) / 2, cropBottom = (heightMbs * 16 - height) / 2;
        Writer s = new Writer();
        // profile 66, constraint_set0/1 (Constrained Baseline), level by frame size in macroblocks.
        s.u(8, 66).u(8, 0xC0).u(8, mbs <= 1620 ? 30 : mbs <= 3600 ? 31 : mbs <= 8192 ? 40 : 51);
        // sps id, log2_max_frame_num-4, POC type 2 (output in decode order), one reference frame,
        // no gaps.
        s.ue(0).ue(0).ue(2).ue(1).u(1, 0);
        s.ue(widthMbs - 1).ue(heightMbs - 1).u(1, 1).u(1, 1);
        if (cropRight + cropBottom > 0) s.u(1, 1).ue(0).ue(cropRight).ue(0).ue(cropBottom);
        else s.u(1, 0);
        sps = s.u(1, 0).nal(0x67);
        // pps 0 on sps 0, CAVLC, one slice group, one reference, QP 26, deblocking control present.
        pps = new Writer().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
                .se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0).nal(0x68);
    }

    /** One access unit; an IDR restarts frame_num and carries the parameter sets. */
    byte[] chunk(boolean idr) {
        Writer w = new Writer().ue(0).ue(idr ? 7 : 5).ue(0);
        if (idr) frameNum = 0;
        w.u(4, frameNum);
        frameNum = (frameNum + 1) % 16;
        if (idr) w.ue(idrId++ & 0xffff).u(1, 0).u(1, 0);
        // P: no ref-count override, no list modification, sliding-window marking.
        else w.u(1, 0).u(1, 0).u(1, 0);
        // slice_qp_delta 0, deblocking off.
        w.se(0).ue(1);
        int mbs = widthMbs * heightMbs;
        // I_16x16 with no residual, predicted DC in the corner (mb_type 3), horizontally along the
        // top row (2) and vertically below it (1); chroma DC, qp delta 0, empty luma DC block. A P
        // picture is one skip run.
        if (idr) for (int i = 0; i < mbs; i++) w.ue(i == 0 ? 3 : i < widthMbs ? 2 : 1).ue(0).se(0).u(1, 1);
        else w.ue(mbs);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (idr) out.writeBytes(sps);
        if (idr) out.writeBytes(pps);
        out.writeBytes(w.nal(idr ? 0x65 : 0x41));
        out.writeBytes(AUD);
        return out.toByteArray();
    }

    static final class Writer {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int current, count;

        Writer u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | ((value >>> i) & 1);
                if (++count == 8) { bytes.write(current); current = 0; count = 0; }
            }
            return this;
        }

        Writer ue(int value) {
            int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(bits - 1, 0).u(bits, value + 1);
        }

        Writer se(int value) { return ue(value <= 0 ? -2 * value : 2 * value - 1); }

        /** Stop bit, alignment, then start code, header and the escaped payload. */
        byte[] nal(int header) {
            u(1, 1);
            while (count != 0) u(1, 0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(new byte[] {0, 0, 0, 1, (byte) header});
            int zeros = 0;
            for (byte b : bytes.toByteArray()) {
                if (zeros >= 2 && (b & 0xff) <= 3) { out.write(3); zeros = 0; }
                out.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return out.toByteArray();
        }
    }
}
