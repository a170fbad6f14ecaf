/*
 * Protocol's channel framing and field codec: a frame written on each header layout reads back
 * whole, the length limit is enforced, and field bodies round trip through parse.
 */
package dev.carmode.carplusprobe;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import org.junit.Test;

public class ProtocolTest {
  @Test public void framesRoundTripOnBothHeaderLayouts() throws IOException {
    // Both channels are covered because each has its own header layout.
    for (Protocol.Channel channel : new Protocol.Channel[]{Protocol.Channel.CMD, Protocol.Channel.VIDEO}) {
      byte[] body = Protocol.join(Protocol.fields(1, 42), Protocol.text(2, "车机"));
      byte[] wire = Protocol.encode(channel, new Protocol.Frame(0x10001, 7, body));
      // The encoded size is the channel's fixed header plus the body and nothing else, so a
      // mismatch here means the header length and the layout that read expects have drifted apart.
      assertEquals(channel.header + body.length, wire.length);
      ByteArrayInputStream in = new ByteArrayInputStream(wire);
      Protocol.Frame frame = Protocol.read(in, channel);
      assertEquals(0x10001, frame.id);
      Map<Integer, Object> fields = Protocol.parse(frame.body);
      // The -1 default comes back only when field 1 is absent, so getting 42 shows that the field
      // was found.
      assertEquals(42, Protocol.integer(fields, 1, -1));
      assertEquals("车机", Protocol.string(fields, 2));
      // Running out of input exactly between frames gives null rather than an exception.
      assertNull("clean end between frames", Protocol.read(in, channel));
    }
  }

  @Test public void oversizedAndTruncatedFramesFail() throws IOException {
    byte[] header = {(byte) 0xff, (byte) 0xff, 0, 0, 0, 0, 0, 1};
    assertThrows(IOException.class, () -> Protocol.read(new ByteArrayInputStream(header), Protocol.Channel.CMD));
    byte[] wire = Protocol.encode(Protocol.Channel.CMD, new Protocol.Frame(1, 0, new byte[10]));
    // Cutting three bytes leaves the body short, so read has to throw rather than return a partial
    // frame.
    byte[] cut = java.util.Arrays.copyOf(wire, wire.length - 3);
    assertThrows(IOException.class, () -> Protocol.read(new ByteArrayInputStream(cut), Protocol.Channel.CMD));
    assertThrows(IOException.class, () -> Protocol.parse(new byte[]{(byte) 0x08, (byte) 0x80}));
  }
}
