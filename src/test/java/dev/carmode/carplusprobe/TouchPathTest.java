/*
 * The touch path below LoopbackSession: SingleTouch and TwoFingerTouch build TouchPackets, a
 * TouchSender writes them in order on its own thread, spaced by the VIVO gap, and finish()
 * releases the gesture the written packets left open; a failed write refuses later offers. A
 * refused MOVE ends the touch with its release, so the peer is not left pressed.
 */
package dev.carmode.carplusprobe;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class TouchPathTest {
  /**
   * Filled on the sender's thread and read by the test once finish() has returned; each entry
   * holds the packet id in hex, the parsed body values and the reason.
   */
  private final List<String> written = new ArrayList<>();
  private final List<Long> times = new ArrayList<>();
  /**
   * A copy-on-write list, because failed() runs on the sender's thread while the test thread polls
   * isEmpty() in its wait loop.
   */
  private final List<String> failures = new java.util.concurrent.CopyOnWriteArrayList<>();
  /**
   * Set on the test thread and read in write() on the sender's thread; once it is true, every
   * packet write throws the IOException that failed() reports.
   */
  private volatile boolean broken;

  private final TouchSender.Sink sink = new TouchSender.Sink() {
    // The SESSION_END entry expected in the second test has this hex-type and x,y format, so that
    // single-touch release reaches the sink through this overload rather than as a TouchPacket.
    @Override public void write(int type, int x, int y, String reason) {
      written.add(Protocol.hex(type) + " " + x + "," + y + " " + reason);
    }
    @Override public void write(TouchPacket p) throws IOException {
      if (broken) throw new IOException("socket closed");
      // Stamped before the body is parsed, so the pacing check compares the moments each write
      // began.
      times.add(System.nanoTime());
      Map<Integer, Object> body = Protocol.parse(p.body());
      written.add(Protocol.hex(p.id) + " " + body.values() + " " + p.reason);
    }
    @Override public void failed(String reason) { failures.add(reason); }
  };

  /**
   * Pointer ids 7 and 9 never appear in the expected bodies, which hold the action and then the
   * coordinate pairs in slot order.
   */
  private static final int[] ONE = {7}, TWO = {7, 9};

  @Test public void twoFingerGestureIsWrittenInOrderPacedAndCancelledOnFinish() {
    // A 50 ms gap between writes; the check at the end allows 45 ms, so up to 5 ms of scheduling
    // jitter does not fail the test.
    TouchSender sender = new TouchSender(sink, 50);
    TwoFingerTouch touch = new TwoFingerTouch(sender::offer);
    // Source and video sizes are equal, so coordinates pass through unchanged: 100,200 in gives
    // 100,200 in the DOWN body.
    touch.geometry(VideoGeometry.fit(1280, 720, 1280, 720));
    touch.event(0, ONE, new float[]{100}, new float[]{200}, 0, true);
    // Action 0x105 appears as its decimal value 261 at the head of the POINTER_DOWN body, followed
    // by both pointers.
    touch.event(0x105, TWO, new float[]{100, 300}, new float[]{200, 400}, 1, true);
    touch.event(2, TWO, new float[]{110, 310}, new float[]{210, 410}, 40, true);
    // The first pointer lifts: the second stays open, compacted into slot 0.
    touch.event(0x006, TWO, new float[]{110, 320}, new float[]{210, 420}, 41, true);
    // One pointer is still down, so finish adds a STOP with action 3 and only that pointer's last
    // position, 320,420.
    assertTrue(sender.finish("STOP", 2_000));
    assertEquals(List.of(
        "0x68005 [0, 100, 200] DOWN",
        "0x68005 [261, 100, 200, 300, 400] POINTER_DOWN",
        "0x68005 [2, 110, 210, 310, 410] MOVE",
        "0x68005 [6, 110, 210, 320, 420] POINTER_UP",
        "0x68005 [3, 320, 420] STOP"), written);
    for (int i = 1; i < times.size(); i++) assertTrue(times.get(i) - times.get(i - 1) >= 45_000_000L);
    // Once finished, the sender refuses offers, so a late DOWN cannot open a new gesture.
    assertFalse(sender.offer(TouchPacket.single(SingleTouch.DOWN, 1, 1, "LATE")));
  }

  @Test public void openSingleTouchIsReleasedWithUpAndFailureRefusesOffers() throws Exception {
    // A zero gap, so writes are not paced.
    TouchSender sender = new TouchSender(sink, 0);
    SingleTouch touch = new SingleTouch((type, x, y, reason) ->
        sender.offer(TouchPacket.single(type, x, y, reason)));
    touch.geometry(VideoGeometry.fit(1280, 720, 1280, 720));
    assertTrue(touch.down(640, 360, 0, true));
    touch.move(650, 370, 20);
    assertTrue(sender.finish("SESSION_END", 2_000));
    assertEquals(List.of("0x68002 [0, 640, 360] DOWN", "0x68004 [2, 650, 370] MOVE",
        "0x68003 650,370 SESSION_END"), written);

    broken = true;
    TouchSender failing = new TouchSender(sink, 0);
    assertTrue(failing.offer(TouchPacket.single(SingleTouch.DOWN, 1, 1, "DOWN")));
    // Waits up to 200 × 10 ms = 2 s for the sender's thread to hit the thrown IOException.
    for (int i = 0; i < 200 && failures.isEmpty(); i++) Thread.sleep(10);
    // The DOWN was accepted before its write failed; after the failure, the UP is refused.
    assertFalse(failing.offer(TouchPacket.single(SingleTouch.UP, 1, 1, "UP")));
    assertTrue(failing.finish("STOP", 2_000));
    assertEquals(List.of("socket closed"), failures);
  }

  @Test public void refusedMoveReleasesTheTouch() {
    List<String> sent = new ArrayList<>();
    // ArrayList.add returns true, so this link refuses only MOVE; the release that follows is
    // accepted and recorded.
    SingleTouch one = new SingleTouch((type, x, y, reason) -> sent.add(reason) && type != SingleTouch.MOVE);
    one.geometry(VideoGeometry.fit(1280, 720, 1280, 720));
    assertTrue(one.down(640, 360, 0, true));
    one.move(650, 370, 20);
    assertFalse(one.pressed());
    // The same split for two fingers: only packets whose move() is true are refused.
    TwoFingerTouch two = new TwoFingerTouch(p -> sent.add(p.reason) && !p.move());
    two.geometry(VideoGeometry.fit(1280, 720, 1280, 720));
    two.event(0, ONE, new float[]{100}, new float[]{200}, 0, true);
    two.event(2, ONE, new float[]{110}, new float[]{210}, 20, true);
    assertFalse(two.pressed());
    assertEquals(List.of("DOWN", "MOVE", "MOVE_FAILED", "DOWN", "MOVE", "MOVE_FAILED"), sent);
  }
}
