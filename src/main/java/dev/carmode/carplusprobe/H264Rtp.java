/*
 * Packetizes H.264 Annex B access units into RTP packets with payload type 96 and hands each
 * packet to a Sink. Small NAL units go into one packet each, and large ones are split into FU-A
 * fragments. Every packet is kept in a 512-entry history so that generic NACKs parsed by feedback
 * can be resent, while PLIs are only counted. senderReport builds an RTCP sender report with an
 * SDES CNAME from the running packet and octet counts. All multi-byte fields are big-endian.
 */
package dev.carmode.carplusprobe;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class H264Rtp {
    public interface Sink { void send(byte[] rtp); }

    public final int ssrc;
    private final Sink sink;
    /**
     * Insertion order plus removeEldestEntry keeps only the 512 most recently sent packets, keyed
     * by sequence number.
     */
    private final LinkedHashMap<Integer, byte[]> history = new LinkedHashMap<Integer, byte[]>() {
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, byte[]> eldest) { return size() > 512; }
    };
    private int sequence;
    private long packets, octets;
    public long pliRequests, nackRetransmits;

    public H264Rtp(int ssrc, int initialSequence, Sink sink) {
        this.ssrc = ssrc;
        this.sequence = initialSequence & 0xffff;
        this.sink = sink;
    }

    public void accessUnit(byte[] encoded, byte[] sps, byte[] pps,
                           boolean includeParameterSets, long timestamp) {
        List<byte[]> nal = nals(encoded);
        if (nal.isEmpty()) return;
        if (includeParameterSets) {
            write(sps, timestamp, false);
            write(pps, timestamp, false);
        }
        // All packets of one access unit share the timestamp, and only the last packet of the last
        // NAL unit sets the marker bit.
        for (int i = 0; i < nal.size(); i++) write(nal.get(i), timestamp, i == nal.size() - 1);
    }

    private void write(byte[] nal, long timestamp, boolean marker) {
        if (nal == null || nal.length == 0) return;
        // 1188 bytes of payload plus the 12-byte header make packets of at most 1200 bytes.
        if (nal.length <= 1188) { packet(nal, timestamp, marker); return; }
        // FU-A fragmentation for NAL units that exceed one packet.
        int type = nal[0] & 0x1f;
        int indicator = (nal[0] & 0xe0) | 28;
        // The original NAL header byte is not copied; its type goes into each FU header instead.
        // Example: a 3000-byte NAL unit yields fragments of 1186, 1186 and 627 bytes.
        for (int offset = 1; offset < nal.length;) {
            int take = Math.min(1186, nal.length - offset);
            boolean end = offset + take == nal.length;
            byte[] fragment = new byte[take + 2];
            fragment[0] = (byte) indicator;
            fragment[1] = (byte) (type | (offset == 1 ? 0x80 : 0) | (end ? 0x40 : 0));
            System.arraycopy(nal, offset, fragment, 2, take);
            packet(fragment, timestamp, marker && end);
            offset += take;
        }
    }

    private void packet(byte[] payload, long timestamp, boolean marker) {
        byte[] packet = new byte[12 + payload.length];
        // Version 2 with no padding, extension or CSRCs; the timestamp is cut to its low 32 bits.
        packet[0] = (byte) 0x80;
        packet[1] = (byte) (96 | (marker ? 0x80 : 0));
        put16(packet, 2, sequence);
        put32(packet, 4, timestamp);
        put32(packet, 8, ssrc);
        System.arraycopy(payload, 0, packet, 12, payload.length);
        // Each packet is stored before it is sent, and the octet count includes payload bytes
        // only.
        history.put(sequence, packet);
        sequence = (sequence + 1) & 0xffff;
        packets++;
        octets += payload.length;
        sink.send(packet);
    }

    public void feedback(byte[] rtcp) {
        int budget = 64;
        for (int offset = 0; offset + 4 <= rtcp.length;) {
            // The length field counts 32-bit words minus one. The walk stops at the first block
            // with a wrong version or a length that runs past the end.
            int bytes = (u16(rtcp, offset + 2) + 1) * 4;
            if ((rtcp[offset] & 0xc0) != 0x80 || bytes < 4 || offset + bytes > rtcp.length) return;
            int type = rtcp[offset + 1] & 0xff;
            int fmt = rtcp[offset] & 0x1f;
            // Only NACKs and PLIs whose media SSRC is this stream are handled. Example: PID 100
            // with mask 0x0005 resends 100, 101 and 103.
            if (type == 205 && fmt == 1 && bytes >= 12 && u32(rtcp, offset + 8) == (ssrc & 0xffff_ffffL)) {
                int cursor = offset + 12;
                while (cursor + 4 <= offset + bytes && budget > 0) {
                    int seq = u16(rtcp, cursor), mask = u16(rtcp, cursor + 2);
                    // Every requested sequence uses up budget whether or not it is still in
                    // history, so one call resends at most 64 packets.
                    budget -= resend(seq);
                    for (int bit = 0; bit < 16 && budget > 0; bit++) if (((mask >>> bit) & 1) != 0) budget -= resend((seq + bit + 1) & 0xffff);
                    cursor += 4;
                }
            } else if (type == 206 && fmt == 1 && bytes >= 12 && u32(rtcp, offset + 8) == (ssrc & 0xffff_ffffL)) {
                pliRequests++;
            }
            offset += bytes;
        }
    }

    private int resend(int sequence) {
        byte[] packet = history.get(sequence);
        if (packet != null) { sink.send(packet); nackRetransmits++; }
        return 1;
    }

    public void senderReport(long systemTimeMillis, long rtpTimestamp) {
        byte[] cname = "carmode-local".getBytes(StandardCharsets.US_ASCII);
        // The SDES chunk holds its header, the SSRC, the item type and length bytes, the CNAME and
        // a zero terminator, rounded up to four bytes; 13 CNAME bytes give 24.
        int sdesLength = (10 + cname.length + 1 + 3) & ~3;
        byte[] sr = new byte[28 + sdesLength];
        // Length 6 is the 28-byte report in 32-bit words, minus one.
        sr[0] = (byte) 0x80; sr[1] = (byte) 200; put16(sr, 2, 6); put32(sr, 4, ssrc);
        long seconds = systemTimeMillis / 1000 + 2_208_988_800L;
        // The fraction is the leftover milliseconds scaled to 2^32. Example: 1500 ms gives 500 ×
        // 2^32 / 1000 = 2147483648.
        long fraction = (systemTimeMillis % 1000) * (1L << 32) / 1000;
        put32(sr, 8, seconds); put32(sr, 12, fraction); put32(sr, 16, rtpTimestamp);
        put32(sr, 20, packets); put32(sr, 24, octets);
        int o = 28; sr[o] = (byte) (0x80 | 1); sr[o + 1] = (byte) 202; put16(sr, o + 2, sdesLength / 4 - 1); put32(sr, o + 4, ssrc);
        sr[o + 8] = 1; sr[o + 9] = (byte) cname.length; System.arraycopy(cname, 0, sr, o + 10, cname.length);
        sink.send(sr);
    }

    public static List<byte[]> nals(byte[] bytes) {
        List<byte[]> result = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < bytes.length; i++) {
            boolean three = bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 1;
            boolean four = i + 3 < bytes.length && bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 0 && bytes[i + 3] == 1;
            if (!three && !four) continue;
            // Bytes before the first start code are dropped, and adjacent start codes yield no
            // empty unit. Example: 00 00 00 01 67 AA 00 00 01 68 BB gives [67 AA] and [68 BB].
            if (start >= 0 && i > start) result.add(Arrays.copyOfRange(bytes, start, i));
            i += four ? 3 : 2;
            start = i + 1;
        }
        if (start >= 0 && start < bytes.length) result.add(Arrays.copyOfRange(bytes, start, bytes.length));
        return result;
    }

    /**
     * Big-endian network order, unlike the little-endian EasyConnWire buffers.
     */
    static int u16(byte[] v, int o) { return ((v[o] & 0xff) << 8) | (v[o + 1] & 0xff); }
    static long u32(byte[] v, int o) { return ((long) u16(v, o) << 16) | u16(v, o + 2); }
    static void put16(byte[] v, int o, int x) { v[o] = (byte) (x >>> 8); v[o + 1] = (byte) x; }
    static void put32(byte[] v, int o, long x) { put16(v, o, (int) (x >>> 16)); put16(v, o + 2, (int) x); }
}
