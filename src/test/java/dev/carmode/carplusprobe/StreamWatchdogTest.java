/*
 * StreamWatchdog's three fail codes as LoopbackSession's readers and 500 ms loop drive it: silence
 * on every channel, no first video after the handshake, a video stall; nothing before streaming or
 * while an EasyConn source-first session waits, and readers are stopped once it has tripped.
 */
package dev.carmode.carplusprobe;

import static org.junit.Assert.*;

import org.junit.Test;

public class StreamWatchdogTest {
  @Test public void silenceTripsPeerTimeoutOnlyWhileStreamingAndStopsReaders() {
    StreamWatchdog watchdog = new StreamWatchdog();
    assertTrue(watchdog.packet(1_000, false));
    assertNull(watchdog.poll(60_000, false, false));
    watchdog.startVideo(60_000);
    assertTrue(watchdog.packet(60_000, true));
    assertNull(watchdog.poll(69_999, true, false));
    assertEquals(StreamWatchdog.Timeout.PEER_TIMEOUT, watchdog.poll(70_000, true, false));
    assertFalse(watchdog.packet(70_100, true));
    assertNull(watchdog.poll(70_500, true, false));
  }

  @Test public void missingFirstVideoAndStalledVideoHaveTheirOwnCodes() {
    StreamWatchdog first = new StreamWatchdog();
    first.startVideo(0);
    // Source-first waiting holds the window until 4.5 s, so it runs out at 19.5 s.
    for (long t = 0; t <= 19_500; t += 500) {
      first.packet(t, false);
      StreamWatchdog.Timeout timeout = first.poll(t, true, t < 5_000);
      assertEquals(t == 19_500 ? "FIRST_VIDEO_TIMEOUT" : null, timeout == null ? null : timeout.name());
    }
    StreamWatchdog stalled = new StreamWatchdog();
    stalled.startVideo(0);
    stalled.packet(1_000, true);
    for (long t = 1_000; t < 16_000; t += 500) {
      stalled.packet(t, false);
      assertNull(stalled.poll(t, true, false));
    }
    assertEquals(StreamWatchdog.Timeout.VIDEO_TIMEOUT, stalled.poll(16_000, true, false));
  }
}
