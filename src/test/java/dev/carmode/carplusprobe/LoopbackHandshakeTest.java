/*
 * The app's Handshake, Protocol, SessionCrypto and PeerProof against the stand-in source on the
 * seven loopback ports, wired as LoopbackSession wires them: each wrong answer the stand-in can
 * give ends the handshake with the app's own fail code.
 */
package dev.carmode.carplusprobe;

import static org.junit.Assert.*;

import dev.carmode.source.LoopbackSource;

import java.io.IOException;
import java.net.Socket;
import java.util.EnumMap;
import java.util.Map;
import org.junit.Test;

public class LoopbackHandshakeTest {
  private final Map<Protocol.Channel, Socket> sockets = new EnumMap<>(Protocol.Channel.class);
  private Handshake handshake;

  /** Connects the seven channels and runs CMD until STREAMING; returns the fail code or STREAMING. */
  private String handshake() throws IOException {
    for (Protocol.Channel channel : Protocol.Channel.values()) {
      Socket socket = new Socket("127.0.0.1", channel.port);
      socket.setSoTimeout(20_000);
      sockets.put(channel, socket);
    }
    handshake = new Handshake(new Handshake.Sink() {
      @Override public void send(int type, byte[] body) throws IOException {
        sockets.get(Protocol.Channel.CMD).getOutputStream()
            .write(Protocol.encode(Protocol.Channel.CMD, new Protocol.Frame(type, 0, body)));
      }
      @Override public void log(String kind, String message) { }
    }, "35", 640, 360);
    try {
      handshake.start();
      while (handshake.state() != Handshake.State.STREAMING)
        handshake.command(read(Protocol.Channel.CMD), true);
      return "STREAMING";
    } catch (Handshake.Rejected rejected) {
      return rejected.code;
    }
  }

  private Protocol.Frame read(Protocol.Channel channel) throws IOException {
    Protocol.Frame frame = Protocol.read(sockets.get(channel).getInputStream(), channel);
    assertNotNull(channel + " closed", frame);
    return frame;
  }

  private void close() throws IOException {
    for (Socket socket : sockets.values()) socket.close();
    sockets.clear();
  }

  @Test public void wrongAnswersEndWithTheAppsCodes() throws IOException {
    String[] expected = {"PEER_VERSION_REJECTED", "LOCAL_PROTOCOL_STOP", "LOCAL_PROOF_MISMATCH",
        "PEER_AUTH_REJECTED", "LOCAL_PROTOCOL_STOP", "LOCAL_UNKNOWN_COMMAND"};
    LoopbackSource.Options[] cases = new LoopbackSource.Options[expected.length];
    for (int i = 0; i < cases.length; i++) cases[i] = new LoopbackSource.Options();
    cases[0].version = 2;
    cases[1].version = 3;
    cases[2].wrongProof = true;
    cases[3].auth = 0;
    cases[4].auth = 7;
    cases[5].unknownCommand = true;
    for (int i = 0; i < cases.length; i++) {
      try (LoopbackSource source = new LoopbackSource(cases[i], line -> { })) {
        source.start();
        assertEquals(expected[i], handshake());
        close();
      }
    }
  }
}
