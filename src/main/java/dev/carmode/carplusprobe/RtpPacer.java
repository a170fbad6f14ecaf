/*
 * Buffers outgoing RTP packets keyed by their 16-bit sequence number. Each drain call that comes
 * at least 1,000,000 now-units after the previous burst releases up to eight of them. Packets
 * whose second byte is 192 to 223 go straight to the sink. Queued bytes are capped at 3 MiB, and
 * offer throws past that. Nothing is synchronized, so all calls must come from one thread.
 */
package dev.carmode.carplusprobe;

import java.util.ArrayDeque;
import java.util.HashSet;

/** Sends queued RTP packets in paced bursts; RTCP packets bypass the queue. */
public final class RtpPacer {
  private static final int MAX_BYTES = 3 * 1024 * 1024;
  private final H264Rtp.Sink sink;
  private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
  private final HashSet<Integer> pending = new HashSet<>();
  private int bytes;
  private long nextSend;
  public long sentPackets;
  public long duplicateRequests;

  public RtpPacer(H264Rtp.Sink sink) { this.sink = sink; }

  public void offer(byte[] packet) {
    int payloadType = packet[1] & 0xff;
    if (payloadType >= 192 && payloadType <= 223) {
      sink.send(packet);
      return;
    }
    int sequence = H264Rtp.u16(packet, 2);
    // A sequence that is already queued is dropped and counted, so resending it before it drains
    // does not duplicate it.
    if (pending.contains(sequence)) {
      duplicateRequests++;
      return;
    }
    if (bytes + packet.length > MAX_BYTES) {
      throw new IllegalStateException("video pacing queue exceeded");
    }
    pending.add(sequence);
    queue.addLast(packet);
    bytes += packet.length;
  }

  public boolean empty() { return queue.isEmpty(); }
  public int queuedPackets() { return queue.size(); }
  public void drain(long now) {
    if (now < nextSend || queue.isEmpty()) return;
    for (int sent = 0; sent < 8 && !queue.isEmpty(); sent++) {
      byte[] packet = queue.removeFirst();
      bytes -= packet.length;
      pending.remove(H264Rtp.u16(packet, 2));
      sink.send(packet);
      sentPackets++;
    }
    // The next burst is timed from this call, so a late drain does not trigger catch-up bursts.
    nextSend = now + 1_000_000L;
  }
}
