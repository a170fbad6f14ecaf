/*
 * Turns one audio packet into an Event. The boolean flag picks one of two packet-number families,
 * and the result is INIT with a checked Format, PCM with sample bytes, or a control kind with no
 * payload. Init payloads are always decrypted and decoded with Protocol.parse, PCM payloads are
 * decrypted only in the 0x4xxxx family, and control packets must be empty. An unknown packet or an
 * out-of-range format throws IOException.
 */
package dev.carmode.carplusprobe;

import java.io.IOException;
import java.util.Map;

public final class AudioProtocol {
  public interface Decryptor {
    byte[] decrypt(byte[] payload) throws IOException;
  }

  public enum Kind { INIT, PCM, STOP, PAUSE, RESUME, END }

  public static final class Format {
    public final int rate;
    public final int channels;
    public final int bits;
    Format(int rate, int channels, int bits) {
      this.rate = rate;
      this.channels = channels;
      this.bits = bits;
    }
    /**
     * For example, 2 channels of 16 bits gives 4 bytes per frame, and 44100 Hz then gives 176400
     * bytes per second.
     */
    public int frameBytes() { return channels * bits / 8; }
    public int bytesPerSecond() { return rate * frameBytes(); }
    @Override public String toString() {
      return rate + "Hz/" + channels + "ch/" + bits + "bit";
    }
  }

  public static final class Event {
    public final Kind kind;
    public final Format format;
    public final byte[] pcm;
    Event(Kind kind, Format format, byte[] pcm) {
      this.kind = kind;
      this.format = format;
      this.pcm = pcm;
    }
  }

  public static Event parse(boolean tts, int packet, byte[] payload, Decryptor decryptor)
      throws IOException {
    if (packet == (tts ? 0x40001 : 0x30001)) {
      Map<Integer, Object> init = Protocol.parse(decryptor.decrypt(payload));
      // Fields 1, 2 and 3 hold rate, channels and bits; a missing field defaults to -1 and so
      // fails the range check.
      long rate = Protocol.integer(init, 1, -1L);
      long channels = Protocol.integer(init, 2, -1L);
      long bits = Protocol.integer(init, 3, -1L);
      // Accepts rates from 4000 to 48000 Hz, 1 or 2 channels, and 8 or 16 bits: 44100/2/16 passes,
      // while 96000/2/16 throws.
      if (rate < 4000 || rate > 48_000 || (channels != 1 && channels != 2)
          || (bits != 8 && bits != 16)) {
        throw new IOException("unsupported required audio format "
            + rate + "/" + channels + "/" + bits);
      }
      return new Event(Kind.INIT, new Format((int) rate, (int) channels, (int) bits), null);
    }
    if (packet == (tts ? 0x40003 : 0x30006)) {
      return new Event(Kind.PCM, null, tts ? decryptor.decrypt(payload) : payload);
    }
    // With the flag set, only 0x40002 maps to END; with it clear, 0x30002, 0x30003 and 0x30004 map
    // to STOP, PAUSE and RESUME. Any other packet stays null and throws below.
    Kind kind = tts && packet == 0x40002 ? Kind.END : null;
    if (!tts) {
      if (packet == 0x30002) kind = Kind.STOP;
      else if (packet == 0x30003) kind = Kind.PAUSE;
      else if (packet == 0x30004) kind = Kind.RESUME;
    }
    if (kind == null) {
      throw new IOException("unsupported audio message " + Protocol.hex(packet));
    }
    // Control packets carry no data, so any payload bytes make the packet invalid.
    if (payload.length != 0) {
      throw new IOException("nonempty audio control " + Protocol.hex(packet));
    }
    return new Event(kind, null, null);
  }
}
