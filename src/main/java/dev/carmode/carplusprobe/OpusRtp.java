/*
 * Packs Opus frames into RTP packets, optionally wrapped in a RED payload that also carries the
 * previous frame as a redundant block, and builds RTCP sender reports, all sent through one shared
 * sink. Each packet call advances the sequence number and the packet and octet counters and
 * remembers the frame for the next redundant block. senderReport reads those counters, so a report
 * covers everything sent before it. acceptsRed is a separate static check on an SDP answer that a
 * caller can use before switching redundancy on.
 */
package dev.carmode.carplusprobe;

import java.nio.charset.StandardCharsets;

public final class OpusRtp {
    private final H264Rtp.Sink sink;
    private final int ssrc;
    private int sequence;
    private long packets;
    private long octets;
    private boolean red;
    /**
     * Last frame sent while redundancy was on; it becomes the redundant block of the next packet
     * when it is close enough in time.
     */
    private byte[] previous;
    private long previousTimestamp;

    public OpusRtp(int ssrc, int initialSequence, H264Rtp.Sink sink) {
        this.ssrc = ssrc;
        this.sequence = initialSequence & 0xffff;
        this.sink = sink;
    }

    public void redundancy(boolean value) {
        red = value;
        // Clearing the remembered frame on every toggle means the first packet after a switch
        // carries no redundant block.
        previous = null;
    }

    public boolean redundancy() {
        return red;
    }

    // True when an active audio section lists payload type 112 and maps it to red/48000/2.
    public static boolean acceptsRed(String answer) {
        boolean redOffer = false;
        boolean redPayload = false;
        boolean redMedia = false;
        for (String line : answer.split("\\r?\\n")) {
            if (line.startsWith("m=")) {
                // The previous media section is judged here, before the flags are reset for the
                // new one; the final return covers the last section.
                if (redOffer && redPayload && redMedia) return true;
                // A port of 0 marks a declined section, so that section cannot enable RED.
                redOffer = line.startsWith("m=audio ") && !line.startsWith("m=audio 0 ");
                redMedia = false;
                redPayload = false;
                if (redOffer) {
                    String[] fields = line.split(" +");
                    // Fields from index 3 on are the payload type list that follows the media
                    // type, port and protocol.
                    for (int index = 3; index < fields.length; index++) {
                        if (fields[index].equals("112")) redPayload = true;
                    }
                }
            } else if (redOffer && line.equalsIgnoreCase("a=rtpmap:112 red/48000/2")) {
                redMedia = true;
            }
        }
        return redOffer && redPayload && redMedia;
    }

    public void packet(byte[] opus, long timestamp) {
        if (opus.length == 0 || opus.length > 1188) throw new IllegalArgumentException("Opus packet exceeds RTP bound");
        // Timestamp gap taken modulo 2^32, so a wrapped timestamp still gives a small positive
        // distance; for example, previous 0 and current 960 give 960.
        long distance = (timestamp - previousTimestamp) & 0xffff_ffffL;
        // The redundant block is added only if its 10-bit length field, its 14-bit offset field
        // and the total size all fit; otherwise a RED packet carries just the primary block.
        boolean suffix = red && previous != null && previous.length <= 1023 && distance > 0 &&
                distance <= 0x3fff && previous.length + 5 + opus.length <= 1188;
        // RED header bytes: a 4-byte redundant header plus the redundant frame plus a 1-byte
        // primary header, or only the 1-byte primary header; with a 100-byte previous frame this
        // is 105.
        int prefix = red ? (suffix ? previous.length + 5 : 1) : 0;
        if (opus.length + prefix > 1188) throw new IllegalArgumentException("RED packet exceeds RTP bound");
        byte[] packet = new byte[12 + prefix + opus.length];
        packet[0] = (byte) 0x80;
        // The marker bit is set only on the very first packet of the stream.
        packet[1] = (byte) ((packets == 0 ? 0x80 : 0) | (red ? 112 : 111));
        H264Rtp.put16(packet, 2, sequence++);
        H264Rtp.put32(packet, 4, timestamp);
        H264Rtp.put32(packet, 8, ssrc);
        int offset = 12;
        if (suffix) {
            // Redundant block header: payload type 111, 14-bit timestamp offset, 10-bit block length.
            packet[offset++] = (byte) 0xef;
            // For distance 960 this byte is 15; the next byte holds the low 6 offset bits shifted
            // left by 2, ORed with the top 2 bits of the length.
            packet[offset++] = (byte) (distance >>> 6);
            packet[offset++] = (byte) ((distance << 2) | (previous.length >>> 8));
            packet[offset++] = (byte) previous.length;
        }
        if (red) packet[offset++] = 111;
        if (suffix) {
            System.arraycopy(previous, 0, packet, offset, previous.length);
            offset += previous.length;
        }
        System.arraycopy(opus, 0, packet, offset, opus.length);
        sink.send(packet);
        packets++;
        // Octets count payload bytes only, RED headers included and the 12-byte RTP header
        // excluded, as the sender report expects.
        octets += prefix + opus.length;
        if (red) {
            // The frame is cloned so later changes to the caller's array cannot alter the next
            // redundant block.
            previous = opus.clone();
            previousTimestamp = timestamp;
        }
    }

    public void senderReport(long wallMillis, long rtpTimestamp) {
        byte[] cname = "carmode-local".getBytes(StandardCharsets.US_ASCII);
        // Size of the SDES packet: 10 header bytes plus one terminating zero plus the CNAME,
        // rounded up to a multiple of 4; a 13-byte CNAME gives 24, making the report 52 bytes.
        int sourcePadded = (10 + 1 + cname.length + 3) & ~3;
        byte[] report = new byte[28 + sourcePadded];
        report[0] = (byte) 0x80;
        report[1] = (byte) 200;
        // The length field counts 32-bit words minus one: the 28-byte sender report is 7 words,
        // giving 6.
        H264Rtp.put16(report, 2, 6);
        H264Rtp.put32(report, 4, ssrc);
        // NTP timestamp: seconds since 1900 and fractional part.
        H264Rtp.put32(report, 8, wallMillis / 1000L + 2208988800L);
        // Milliseconds are scaled to a 2^32 fraction of a second; 500 ms gives 2147483648.
        H264Rtp.put32(report, 12, (wallMillis % 1000L) * 4294967296L / 1000L);
        H264Rtp.put32(report, 16, rtpTimestamp);
        H264Rtp.put32(report, 20, packets);
        H264Rtp.put32(report, 24, octets);
        report[28] = (byte) 0x81;
        report[29] = (byte) 202;
        // 24 bytes give 24 / 4 - 1 = 5.
        H264Rtp.put16(report, 30, sourcePadded / 4 - 1);
        H264Rtp.put32(report, 32, ssrc);
        report[36] = 1;
        report[37] = (byte) cname.length;
        System.arraycopy(cname, 0, report, 38, cname.length);
        sink.send(report);
    }

}
