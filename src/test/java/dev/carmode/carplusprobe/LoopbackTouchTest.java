/*
 * LoopbackSession's touch path against the stand-in source (stubs/source): browser touches go
 * through TouchSender in order, encrypted onto TOUCH in TouchPacket's layout; while that gesture
 * is open another owner is refused; stopping the session releases the open gesture with an UP at
 * its last point before the sockets shut down. A car's taps on the CarPlay output go down and up
 * in turn.
 */
package dev.carmode.carplusprobe;

import static org.junit.Assert.*;

import dev.carmode.source.LoopbackSource;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoopbackTouchTest {
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1_500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
    assertTrue(condition.getAsBoolean());
  }

  @Test public void browserGestureReachesTheSourceInOrderAndIsReleasedOnStop() throws Exception {
    List<String> source = new CopyOnWriteArrayList<>();
    try (LoopbackSource standIn = new LoopbackSource(new LoopbackSource.Options(), source::add)) {
      standIn.start();
      ProbeApplication app = (ProbeApplication) RuntimeEnvironment.getApplication();
      app.settings.sourceMode(1);
      assertTrue(app.startSession());
      LoopbackSession session = app.session;
      session.remoteOutput(true);
      session.remoteControl(true);
      await(() -> session.touchWidth() > 0);
      assertTrue(session.remoteTouch(SingleTouch.DOWN, 100, 200));
      assertTrue(session.remoteTouch(SingleTouch.MOVE, 110, 210));
      assertFalse(session.touch(SingleTouch.DOWN, 5, 5, "LOCAL"));
      app.stopSession("USER_STOP");
      // The source logs SESSION_ENDED from whichever reader sees the end first, so the TOUCH
      // reader may still be printing the release.
      await(() -> source.stream().anyMatch(line -> line.startsWith("SESSION_ENDED"))
          && source.stream().filter(line -> line.startsWith("TOUCH_RX")).count() >= 3);
      assertEquals(List.of("TOUCH_RX 0x68002 DOWN x=100 y=200", "TOUCH_RX 0x68004 MOVE x=110 y=210",
          "TOUCH_RX 0x68003 UP x=110 y=210"),
          source.stream().filter(line -> line.startsWith("TOUCH_RX")).toList());
    }
  }

  @Test public void carTapsAreLiftedAndTheNextTapGoesThrough() throws Exception {
    List<String> source = new CopyOnWriteArrayList<>();
    try (LoopbackSource standIn = new LoopbackSource(new LoopbackSource.Options(), source::add)) {
      standIn.start();
      ProbeApplication app = (ProbeApplication) RuntimeEnvironment.getApplication();
      app.settings.sourceMode(1);
      app.settings.output(AppSettings.CARPLAY);
      assertTrue(app.startSession());
      LoopbackSession session = app.session;
      await(() -> session.touchWidth() > 0);
      for (boolean down : new boolean[]{true, false, true, false})
        assertTrue(session.carPlayTouch(down, 0.5, 0.5, session.actualWidth(), session.actualHeight()));
      await(() -> source.stream().filter(line -> line.startsWith("TOUCH_RX")).count() == 4);
      assertEquals(List.of("TOUCH_RX 0x68002 DOWN x=640 y=360", "TOUCH_RX 0x68003 UP x=640 y=360",
          "TOUCH_RX 0x68002 DOWN x=640 y=360", "TOUCH_RX 0x68003 UP x=640 y=360"),
          source.stream().filter(line -> line.startsWith("TOUCH_RX")).toList());
      app.stopSession("USER_STOP");
    }
  }
}
