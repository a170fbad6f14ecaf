/*
 * The app's Handshake, Protocol, SessionCrypto, PeerProof, AvcStream and AudioProtocol against the
 * stand-in source on the seven loopback ports, wired as LoopbackSession wires them: the handshake
 * reaches STREAMING and the decrypted VIDEO and audio frames decode; each wrong answer the stand-in
 * can give ends the handshake with the app's own fail code.
 */
package dev.carmode.carplusprobe;

import static org.junit.Assert.*;

import dev.carmode.source.LoopbackSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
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

  @Test public void sessionStreamsVideoAndAudio() throws IOException {
    try (LoopbackSource source = new LoopbackSource(new LoopbackSource.Options(), line -> { })) {
      source.start();
      assertEquals("STREAMING", handshake());
      List<int[]> units = new ArrayList<>();
      AvcStream avc = new AvcStream((au, sps, pps, width, height, key) ->
          units.add(new int[] {width, height, key ? 1 : 0}));
      while (units.size() < 2) {
        Protocol.Frame frame = read(Protocol.Channel.VIDEO);
        assertEquals(0x20001, frame.id);
        avc.offer(handshake.video(frame.body));
      }
      assertArrayEquals(new int[] {640, 360, 1}, units.get(0));
      assertArrayEquals(new int[] {640, 360, 0}, units.get(1));
      Protocol.Frame media = read(Protocol.Channel.MEDIA), tts = read(Protocol.Channel.TTS);
      assertEquals("44100Hz/2ch/16bit", AudioProtocol.parse(false, media.id, media.body, handshake::audio).format.toString());
      assertEquals("16000Hz/1ch/16bit", AudioProtocol.parse(true, tts.id, tts.body, handshake::audio).format.toString());
      tts = read(Protocol.Channel.TTS);
      assertEquals(640, AudioProtocol.parse(true, tts.id, tts.body, handshake::audio).pcm.length);
      close();
    }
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
