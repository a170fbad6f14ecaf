/*
 * The session job end to end: ProbeApplication.startSession runs an OPPO session with LOCAL output
 * against the stand-in source on the loopback ports; the handshake completes, the picture's access
 * units reach the decoder at the negotiated size, the sound reaches AudioPlayback, a browser touch
 * reaches the source, stopSession releases it and ends both sides, and LogBook records the session. The source faults that only the session checks
 * (video before the handshake ends, a closed channel) end it with the app's own codes.
 */
package dev.carmode.carplusprobe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import dev.carmode.source.LoopbackSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoopbackSessionTest {
  private final List<String> source = new CopyOnWriteArrayList<>();
  private final ProbeApplication app = (ProbeApplication) RuntimeEnvironment.getApplication();

  private static void until(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(25);
    }
    assertTrue(condition.getAsBoolean());
  }

  /** OPPO with its audio plugin at 260, LOCAL output and a valid surface. */
  @Before public void setUp() {
    PackageInfo plugin = new PackageInfo();
    plugin.packageName = "com.baidu.carlife.oppo";
    plugin.setLongVersionCode(260);
    shadowOf(app.getPackageManager()).installPackage(plugin);
    app.settings.sourceMode(1);
    app.setSurface(new Surface(new SurfaceTexture(0)));
  }

  @Test public void localSessionRunsFromTheSource() throws Exception {
    try (LoopbackSource stand = new LoopbackSource(new LoopbackSource.Options(), source::add)) {
      stand.start();
      assertTrue(app.startSession());
      LoopbackSession session = app.session;
      until(() -> session.outputCount() >= 2);
      assertEquals(Handshake.State.STREAMING, session.handshakeState());
      assertEquals(session.requestWidth, app.videoWidth);
      assertEquals(session.requestHeight, app.videoHeight);
      assertEquals(7, session.connectedChannels());
      until(() -> app.logs.snapshot().contains("MEDIA 44100Hz/2ch/16bit source=OPPO route=phone_track"));
      session.remoteOutput(true);
      session.remoteControl(true);
      assertTrue(session.remoteTouch(SingleTouch.DOWN, 10, 20));
      app.stopSession("USER_STOP");
      // The open gesture is released before the sockets close, and the source decrypts both edges.
      until(() -> app.session == null && source.containsAll(List.of("TOUCH_RX 0x68002 DOWN x=10 y=20",
          "TOUCH_RX 0x68003 UP x=10 y=20", "SESSION_ENDED APP_CLOSED")));
      assertEquals("", app.connectionFailure);
      assertTrue(app.logs.snapshot().contains("SESSION_SUMMARY"));
    }
  }

  @Test public void sourceFaultsEndTheSessionWithTheAppsCodes() throws Exception {
    LoopbackSource.Options early = new LoopbackSource.Options(), closed = new LoopbackSource.Options();
    early.earlyVideo = true;
    closed.close = Protocol.Channel.VIDEO;
    String[] codes = {"VIDEO_BEFORE_AUTH", "PEER_EOF"};
    LoopbackSource.Options[] faults = {early, closed};
    for (int i = 0; i < faults.length; i++) {
      try (LoopbackSource stand = new LoopbackSource(faults[i], source::add)) {
        stand.start();
        assertTrue(app.startSession());
        until(() -> app.session == null);
        assertEquals(codes[i], app.connectionFailure);
      }
    }
  }
}
