/*
 * The session job end to end: ProbeApplication.startSession runs an OPPO session with LOCAL output
 * against the stand-in source on the loopback ports; the handshake completes, the picture's access
 * units reach the decoder at the negotiated size, stopSession ends both sides and LogBook records
 * the session, its MEDIA sound reaches AudioPlayback's phone track (LoopbackTouchTest follows its
 * touch). The source faults that only
 * the session checks (video before the handshake ends, a closed channel) end it with the app's own
 * codes, and a source that goes quiet with its sockets open ends it with the watchdog's codes as
 * Robolectric's SystemClock moves on.
 */
package dev.carmode.carplusprobe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import dev.carmode.source.LoopbackSource;

import java.time.Duration;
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

  /** OPPO with its plugin at version 260, LOCAL output and a valid surface. */
  @Before public void setUp() {
    PackageInfo plugin = new PackageInfo();
    plugin.packageName = SourceProfile.OPPO.pluginPackage;
    plugin.applicationInfo = new ApplicationInfo();
    plugin.applicationInfo.packageName = plugin.packageName;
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
      app.stopSession("USER_STOP");
      until(() -> app.session == null && source.contains("SESSION_ENDED APP_CLOSED"));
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

  @Test public void quietSourceEndsTheSessionWithTheWatchdogsCodes() throws Exception {
    LoopbackSource.Options silent = new LoopbackSource.Options(), none = new LoopbackSource.Options(),
        stalled = new LoopbackSource.Options();
    silent.silent = true;
    none.videoFrames = 0;
    stalled.videoFrames = 3;
    String[] codes = {"PEER_TIMEOUT", "FIRST_VIDEO_TIMEOUT", "VIDEO_TIMEOUT"};
    LoopbackSource.Options[] quiet = {silent, none, stalled};
    for (int i = 0; i < quiet.length; i++) {
      try (LoopbackSource stand = new LoopbackSource(quiet[i], source::add)) {
        stand.start();
        assertTrue(app.startSession());
        LoopbackSession session = app.session;
        int frames = Math.max(0, quiet[i].videoFrames);
        until(() -> session.handshakeState() == Handshake.State.STREAMING
            && session.videoPackets.get() == frames);
        // One clock second per 100 ms keeps the MEDIA packets' times close to the clock the
        // session's 500 ms watchdog loop reads.
        for (int s = 0; s < 40 && app.session != null; s++) {
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
          Thread.sleep(100);
        }
        until(() -> app.session == null);
        assertEquals(codes[i], app.connectionFailure);
      }
    }
  }
}
