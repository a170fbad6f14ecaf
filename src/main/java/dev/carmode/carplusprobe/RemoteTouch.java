/*
 * Turns normalized browser touch events into pixel-coordinate native actions for a single pointer,
 * sent through a Sink. geometry sets the current epoch and surface size. event drops any event
 * from another epoch or with a sequence that is not newer, then maps and forwards it. release
 * sends the up code at the last position whenever a press is held and one of three things happens:
 * the surface changes, a send fails, or expire sees no input for more than 1800 of the caller's
 * time units.
 */
package dev.carmode.carplusprobe;

public final class RemoteTouch {
  public interface Sink { boolean send(int action, int x, int y); }

  private final Sink sink;
  private boolean down;
  private int x;
  private int y;
  private int width;
  private int height;
  private boolean ready;
  private long epoch = -1;
  private long lastSequence = -1;
  private long lastInput;

  public RemoteTouch(Sink sink) { this.sink = sink; }

  public synchronized void geometry(long touchEpoch, int surfaceWidth, int surfaceHeight, boolean ready) {
    // A held press is lifted at its old coordinates before the new geometry replaces them.
    if(touchEpoch != epoch || surfaceWidth != width || surfaceHeight != height || !ready) release();
    epoch = touchEpoch;
    width = surfaceWidth;
    height = surfaceHeight;
    this.ready = ready;
  }

  public synchronized boolean event(long touchEpoch, long sequence, String action, double nx, double ny, long now) {
    // A cancel also consumes its sequence number.
    if(touchEpoch != epoch || sequence <= lastSequence) return false;
    lastSequence = sequence;
    if("cancel".equals(action)) { release(); return true; }
    if(!ready || width <= 0 || height <= 0 || !Double.isFinite(nx) || !Double.isFinite(ny)
      || nx < 0 || nx > 1 || ny < 0 || ny > 1) return false;
    // Example: width 800 with nx 0.5 gives 400, and nx 1.0 gives 800, which is clamped to 799.
    int mappedX = Math.min(width - 1, (int)(nx * width));
    int mappedY = Math.min(height - 1, (int)(ny * height));
    int eventType = "down".equals(action) ? SingleTouch.DOWN
      : "move".equals(action) ? SingleTouch.MOVE : "up".equals(action) ? SingleTouch.UP : 0;
    // down is accepted only while the pointer is up; move and up are accepted only while it is
    // down.
    if(eventType == 0 || ("down".equals(action) && down) || (!"down".equals(action) && !down)) return false;
    if(!sink.send(eventType, mappedX, mappedY)) { release(); return false; }
    x = mappedX;
    y = mappedY;
    down = eventType != SingleTouch.UP;
    lastInput = now;
    return true;
  }

  /**
   * Refreshes lastInput without sending anything, so a held press does not expire.
   */
  public synchronized void heartbeat(long now) { lastInput = now; }

  public synchronized void expire(long now) {
    if(down && now - lastInput > 1_800) release();
  }

  public synchronized void release() {
    if(down) { sink.send(SingleTouch.UP, x, y); down = false; }
  }

  public synchronized boolean down() { return down; }
}
