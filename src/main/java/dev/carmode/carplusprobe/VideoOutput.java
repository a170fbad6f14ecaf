/*
 * Contract for a video sink that takes parameter sets and access units, draws them to a Surface,
 * and exposes output and render counters.
 */
package dev.carmode.carplusprobe;

import android.view.Surface;

import java.io.IOException;

public interface VideoOutput extends AutoCloseable {
    void surface(Surface output);
    void offer(byte[] au, byte[] sps, byte[] pps, int width, int height, boolean key) throws IOException;
    boolean outputReady();
    long outputCount();
    long renderCount();
    @Override void close();
}
