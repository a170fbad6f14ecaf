/*
 * Measures local video latency from accepted access unit to codec output release, using bounded
 * memory. submitted records each frame's arrival time by id and adds its queue delay. released
 * looks up that arrival and adds the release delay. report emits a text summary at most once per
 * five seconds, then starts fresh distributions. Every entry point is synchronized on the
 * instance, so producer and consumer threads share one consistent map and set of counters.
 */
package dev.carmode.carplusprobe;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

/** Bounded local video latency diagnostics. */
final class VideoLatency {
    /**
     * Caps tracked frames; LinkedHashMap insertion order makes the first key the oldest submitted
     * frame.
     */
    private static final int LIMIT = 128;
    private static final long REPORT_NS = 5_000_000_000L;
    private final LinkedHashMap<Long, Frame> frames = new LinkedHashMap<>();
    private final Distribution queue = new Distribution();
    private final Distribution release = new Distribution();
    private long evicted;
    private long lastReport;

    synchronized void submitted(long id, long arrival, long queued) {
        // When full, the oldest entry is dropped before the new one is added, so frames that are
        // never released cannot grow the map; each drop is counted.
        if (frames.size() >= LIMIT) {
            Iterator<Long> first = frames.keySet().iterator();
            first.next();
            first.remove();
            evicted++;
        }
        frames.put(id, new Frame(arrival));
        queue.add(queued - arrival);
    }

    synchronized void released(long id, long released) {
        Frame frame = frames.remove(id);
        // Ids that were never submitted, already released or evicted add no sample.
        if (frame != null) release.add(released - frame.arrival);
    }

    synchronized void reset() {
        frames.clear();
        queue.clear();
        release.clear();
        evicted = 0;
        lastReport = 0;
    }

    synchronized String report(long now) {
        // A lastReport of 0 means unarmed, so the first call only starts the five-second window.
        if (lastReport == 0) {
            lastReport = now;
            return null;
        }
        if (now - lastReport < REPORT_NS) return null;
        lastReport = now;
        String text = queue.summary("queue") + " " + release.summary("release")
                + " tracked=" + frames.size() + " timingEvicted=" + evicted
                + "; local accepted AU to codec output release only, excludes source/assembly/display scanout/touch round-trip";
        // Only the distributions and eviction count restart; tracked frames stay, so frames still
        // in flight measure correctly when released.
        queue.clear();
        release.clear();
        evicted = 0;
        return text;
    }

    private static final class Frame {
        final long arrival;

        Frame(long arrival) {
            this.arrival = arrival;
        }
    }

    private static final class Distribution {
        /**
         * Whole-millisecond histogram; bin 1000 collects everything at or above one second, while
         * max keeps the true value.
         */
        final long[] bins = new long[1_001];
        long count;
        long max;

        void add(long nanoseconds) {
            // Negative durations count as 0 and division truncates, e.g. 2_600_000 ns falls in bin
            // 2.
            long ms = Math.max(0, nanoseconds) / 1_000_000L;
            bins[(int) Math.min(1_000, ms)]++;
            count++;
            max = Math.max(max, ms);
        }

        long percentile(int value) {
            // Target rank is the ceiling of count*value/100, e.g. count 20 at P95 gives
            // (1900+99)/100 = 19, the bin of the 19th smallest sample.
            long target = (count * value + 99) / 100;
            long seen = 0;
            for (int bin = 0; bin < bins.length; bin++) {
                seen += bins[bin];
                if (seen >= target) return bin;
            }
            return 1_000;
        }

        String summary(String label) {
            return label + "N=" + count + " " + label + "P50Ms="
                    + (count == 0 ? -1 : percentile(50)) + " " + label
                    + "P95Ms=" + (count == 0 ? -1 : percentile(95)) + " "
                    + label + "MaxMs=" + (count == 0 ? -1 : max);
        }

        void clear() {
            Arrays.fill(bins, 0);
            count = 0;
            max = 0;
        }
    }
}
