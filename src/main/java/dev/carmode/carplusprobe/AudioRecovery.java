/*
 * Holds two independent helpers for restarting audio. ModeGate debounces an observed mode value,
 * and the outer class limits retries with a sliding one-minute window of failure times that it
 * returns delays from.
 */
package dev.carmode.carplusprobe;

import java.util.ArrayDeque;

public final class AudioRecovery {
  // Adopts a new mode only after it has been observed for 500 ms.
  public static final class ModeGate {
    private int stable;
    private int candidate;
    private long since;

    /**
     * Stable, candidate and since all start at 0, so observing 0 first changes nothing. Trace:
     * observe 2 at 0 ms, then at 300 ms the result is still false, and at 500 ms stable becomes 2
     * and the result is true. A different value in between restarts the timer.
     */
    public boolean update(long now, int observed) {
      if (observed != candidate) {
        candidate = observed;
        since = now;
      }
      if (candidate != stable && now - since >= 500) stable = candidate;
      return stable != 0;
    }

    public int mode() {
      return stable;
    }
  }

  /**
   * Times of the failures counted within the last minute, oldest first.
   */
  private final ArrayDeque<Long> failures = new ArrayDeque<>();
  public int attempts;

  // Returns the retry delay, or -1 once three failures fall within one minute.
  public long failure(long now) {
    // Drops entries 60 s old or older, so the window slides with each call.
    while (!failures.isEmpty() && now - failures.peekFirst() >= 60_000) {
      failures.removeFirst();
    }
    // A refused failure is not recorded and does not increment attempts, so the window is not
    // extended by repeated calls.
    if (failures.size() >= 3) return -1;
    failures.addLast(now);
    attempts++;
    // Trace: failures at 0, 100 and 200 ms give 250, 1000 and 2000; a fourth at 300 ms gives -1;
    // at 60000 ms the first entry has expired, so the result is 2000 again.
    return failures.size() == 1 ? 250 : failures.size() == 2 ? 1_000 : 2_000;
  }
}
