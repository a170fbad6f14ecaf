/*
 * Temporarily raises a system timeout to TEMPORARY_TIMEOUT_MS and later puts back the saved
 * original, using a Backend for reads, writes, persistence and logging. A Record is saved before
 * the write, so the original stays recoverable if the process dies. Restore writes back only if
 * the current value still equals the applied one; otherwise it drops the record and keeps whatever
 * is set.
 */
package dev.carmode.carplusprobe;

/** Restores the user's system screen timeout after app-owned work without clobbering changes. */
public final class ScreenTimeoutLease {
  public static final int TEMPORARY_TIMEOUT_MS = 86_400_000;
  private final Backend backend;
  private boolean active;
  private boolean attempted;

  public ScreenTimeoutLease(Backend backend) { this.backend = backend; }

  public synchronized void update(boolean needed) {
    try {
      if (!needed) {
        active = false;
        attempted = false;
        restore();
        return;
      }
      // Each new active period resets attempted, which allows one try; later update(true) calls
      // return early, even if that try failed.
      if (!active) { active = true; attempted = false; }
      if (attempted) return;
      // A leftover record is resolved first; if it cannot be (for example, without write
      // permission), nothing new is applied, so the saved original is never replaced by the
      // temporary value.
      if (backend.pending() != null) {
        restore();
        if (backend.pending() != null) return;
      }
      if (!backend.canWrite()) return;
      attempted = true;
      int original = backend.read();
      // Values that are not positive, or already at or above the temporary value, are left alone.
      if (original <= 0 || original >= TEMPORARY_TIMEOUT_MS) return;
      Record record = new Record(original, TEMPORARY_TIMEOUT_MS);
      if (!backend.save(record)) { backend.log("SCREEN_TIMEOUT_SAVE_FAILED", "system setting unchanged"); return; }
      if (backend.write(record.applied)) {
        backend.log("SCREEN_TIMEOUT_EXTENDED", "original=" + original + " temporary=" + record.applied);
      } else {
        backend.log("SCREEN_TIMEOUT_WRITE_FAILED", "recovery record retained");
      }
    } catch (RuntimeException failure) {
      backend.log("SCREEN_TIMEOUT_FAILED", failure.getClass().getSimpleName());
    }
  }

  private void restore() {
    Record record = backend.pending();
    if (record == null) return;
    int current = backend.read();
    // Example: a record of 30000/86400000 with current value 60000 means someone else changed the
    // timeout, so the record is cleared and 60000 kept.
    if (current != record.applied) {
      if (backend.clear()) backend.log("SCREEN_TIMEOUT_PRESERVED",
        "current=" + current + "; no restore needed or changed externally");
      return;
    }
    if (!backend.canWrite()) return;
    // The record is cleared only after a successful write, so a failed write is retried on the
    // next restore.
    if (backend.write(record.original) && backend.clear()) {
      backend.log("SCREEN_TIMEOUT_RESTORED", "timeout=" + record.original);
    }
  }

  public interface Backend {
    int read();
    boolean canWrite();
    boolean write(int timeoutMs);
    Record pending();
    boolean save(Record record);
    boolean clear();
    void log(String state, String detail);
  }

  public static final class Record {
    public final int original;
    public final int applied;
    public Record(int original, int applied) { this.original = original; this.applied = applied; }
  }
}
