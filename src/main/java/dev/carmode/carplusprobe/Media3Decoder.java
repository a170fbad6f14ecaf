/*
 * Feeds live H.264 frames into an ExoPlayer that draws onto the current Surface, using a custom
 * MediaSource whose period and stream pull from a small in-memory queue. offer() holds the object
 * lock while it queues frames, each stamped with its arrival time. On the first key frame of each
 * configuration it posts player creation to the main looper, and create(), releasePlayer() and the
 * pace loop all run there. Every post, listener and check carries an epoch token, so a Surface
 * change, an SPS change or close() makes older work do nothing. Output counters stay continuous
 * across player replacement because each old player's DecoderCounters are folded into base totals.
 */
package dev.carmode.carplusprobe;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.datasource.TransferListener;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.SinglePeriodTimeline;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Live H.264 backend: Media3 renders onto a Surface, one active player epoch at a time. */
public final class Media3Decoder implements VideoOutput {
    /**
     * All player creation, release and pacing runs on the main looper through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final VideoDecoder.Events events;
    /**
     * Shared by offer() and LiveStream.readData() on the playback thread, so it is always accessed
     * under this object's lock.
     */
    private final ArrayDeque<Sample> queue = new ArrayDeque<>();
    /**
     * Counts frame-metadata callbacks across every player instance and is never reset.
     */
    private final AtomicLong releases = new AtomicLong();
    private volatile ExoPlayer player;
    /**
     * The period the current player is reading from, so offer() can wake it. It is cleared on
     * every reset so that wake() never reaches a stale period.
     */
    private volatile LivePeriod period;
    private volatile Surface surface;
    /**
     * SPS the current epoch's player was requested for. Null means no player has been requested
     * for this epoch yet.
     */
    private byte[] configuredSps;
    /**
     * Live counters of the current player's video renderer, or null between players.
     */
    private DecoderCounters counters;
    /**
     * Elapsed-realtime microseconds at player request. Frame timestamps are measured from this
     * point.
     */
    private volatile long originUs;
    /**
     * Last timestamp handed out. It also serves as the period's buffered position.
     */
    private volatile long latestUs;
    /**
     * Rendered buffers accumulated from released players, so renderCount() keeps growing across
     * players.
     */
    private long releasedBase;
    private long outputBase;
    private volatile boolean ready;
    private volatile boolean closed;
    /**
     * While set, frames are dropped until a frame flagged as a certain key frame arrives.
     */
    private boolean needKey = true;
    /**
     * Set when a create() post is queued, to avoid posting a second one. Only epoch resets clear
     * it.
     */
    private boolean creating;
    private volatile long epoch;

    public Media3Decoder(Context ctx, VideoDecoder.Events events) {
        context = ctx.getApplicationContext();
        this.events = events;
    }

    /**
     * Resets all per-epoch state, so the next certain key frame builds a fresh player for the new
     * Surface.
     */
    @Override public synchronized void surface(Surface next) {
        surface = next;
        // Invalidate before the looper callback runs. Any creation already queued with an
        // older token is then guaranteed not to attach itself to the new Surface.
        epoch++;
        ready = false;
        needKey = true;
        creating = false;
        configuredSps = null;
        queue.clear();
        period = null;
        // The release runs only if no later reset happened in between. A later reset posts its own
        // release, and create() releases any old player before building a new one.
        long token = epoch;
        main.post(() -> { if (epoch == token) releasePlayer(); });
    }

    /**
     * True only after the current epoch's player has rendered its first frame and the Surface is
     * still valid.
     */
    @Override public boolean outputReady() { Surface s = surface; return !closed && ready && s != null && s.isValid(); }
    /**
     * Counts rendered, skipped and dropped buffers. ensureUpdated() is called first because the
     * renderer updates these counters on another thread.
     */
    @Override public synchronized long outputCount() {
        if (counters == null) return outputBase;
        counters.ensureUpdated();
        return outputBase + counters.renderedOutputBufferCount + counters.skippedOutputBufferCount
                + counters.droppedBufferCount;
    }
    /**
     * Counts only buffers actually rendered, including those from released players.
     */
    @Override public synchronized long renderCount() {
        if (counters == null) return releasedBase;
        counters.ensureUpdated();
        return releasedBase + counters.renderedOutputBufferCount;
    }

    /**
     * Timestamps come from arrival time. For example, with originUs at 1_000_000 a frame arriving
     * at 1_000_500 µs gets pts 500. A second frame arriving in the same microsecond gets 501,
     * because pts must exceed latestUs.
     */
    @Override public synchronized void offer(byte[] frame, byte[] sps, byte[] pps,
            int width, int height, boolean certainKey) throws IOException {
        // Without a usable Surface the frame is dropped and no state changes.
        if (closed || surface == null || !surface.isValid()) return;
        // A different SPS starts a new epoch, just as a Surface change does. The same frame then
        // falls through to request a new player if it is a certain key frame.
        if (configuredSps != null && !Arrays.equals(configuredSps, sps)) { epoch++; ready = false;
            creating = false; needKey = true; configuredSps = null; queue.clear(); period = null; }
        if (needKey && !certainKey) return;
        // Bounded live queue: on overflow drop everything and wait for the next key frame.
        if (queue.size() >= 10) {
            queue.clear();
            needKey = true;
            events.log("M3_QUEUE_RESET", "bounded live queue overflow; waiting for complete IDR");
            // A certain key frame that caused the overflow is kept and becomes the head of the
            // emptied queue.
            if (!certainKey) return;
        }
        // Create the player only once a key frame arrives.
        if (configuredSps == null) {
            if (!certainKey || creating) return;
            creating = true;
            // Cloned so that the caller reusing its array cannot change later comparisons.
            configuredSps = sps.clone();
            originUs = SystemClock.elapsedRealtimeNanos() / 1_000L;
            latestUs = 0L;
            // create() compares these against current state and gives up if either has changed by
            // the time it runs.
            long token = epoch; Surface target = surface;
            // Initialization data holds the SPS and the PPS, each prefixed with a 4-byte Annex B
            // start code.
            Format format = new Format.Builder().setId("native-carplus").setSampleMimeType("video/avc")
                    .setWidth(width).setHeight(height).setInitializationData(Arrays.asList(startCode(sps), startCode(pps))).build();
            main.post(() -> create(token, target, format)); }
        needKey = false;
        // Arrival time is the live timeline; timestamps strictly increase.
        long pts = Math.max(latestUs + 1, SystemClock.elapsedRealtimeNanos() / 1_000L - originUs);
        latestUs = pts;
        queue.addLast(new Sample(frame.clone(), pts, certainKey));
        // Asks the player to call continueLoading again, because the period otherwise never
        // reports pending data.
        LivePeriod p = period; if (p != null) p.wake();
    }

    /**
     * Runs on the main looper. Any older player is released first, so its counters are folded into
     * the bases before the new player's renderer reports fresh ones.
     */
    private void create(long token, Surface target, Format format) {
        if (closed || epoch != token || surface != target || !target.isValid()) return;
        try {
            releasePlayer();
            // No minimum buffer and zero start thresholds let playback begin on the first sample.
            // The buffer is capped at 300 ms or 4 MiB, with time taking priority over size.
            DefaultLoadControl loads = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(0, 300, 0, 0).setTargetBufferBytes(4 << 20)
                    .setPrioritizeTimeOverSizeThresholds(true).build();
            player = new ExoPlayer.Builder(context).setLoadControl(loads).build();
            player.setVideoSurface(target);
            // Every listener checks its captured token, so events from a replaced player are
            // ignored.
            player.addListener(new Player.Listener() {
                @Override public void onPlayerError(PlaybackException e) {
                    if (!closed && epoch == token) events.error("Media3 " + e.getErrorCodeName() + ": " + e.getMessage()); }
            });
            player.addAnalyticsListener(new AnalyticsListener() {
                @Override public void onVideoEnabled(EventTime time, DecoderCounters c) { synchronized (Media3Decoder.this) { counters = c; } }
                @Override public void onRenderedFirstFrame(EventTime time, Object output, long renderTimeMs) {
                    if (!closed && epoch == token && surface == target) {
                        ready = true;
                        events.log("M3_FIRST_SURFACE_FRAME", "Media3 rendered first actual output for current Surface epoch=" + token + "; native content still needs visual check");
                    } }
                @Override public void onVideoDecoderInitialized(EventTime time, String name, long at, long elapsed) {
                    events.log("M3_DECODER_CONFIGURED", "codec=" + name + " size=" + format.width + "x" + format.height); }
                @Override public void onDroppedVideoFrames(EventTime time, int count, long elapsedMs) {
                    events.log("M3_DROPPED_FRAMES", "count=" + count + " elapsedMs=" + elapsedMs); }
            });
            // Logs the first callback and every 30th. For example, if 2_100_000 µs have passed
            // since origin and the frame's pts is 2_000_000, the logged arrival-to-release time is
            // 100 ms.
            player.setVideoFrameMetadataListener((presentationUs, releaseTimeNanos, formatRef, mediaFormat) -> {
                if (closed || epoch != token) return;
                long count = releases.incrementAndGet();
                if (count == 1 || count % 30 == 0) events.log("M3_FRAME_SCHEDULED", "scheduled=" + count
                        + " releasedBuffers=" + renderCount()
                        + " arrivalToReleaseMs=" + Math.max(0, (SystemClock.elapsedRealtimeNanos()
                        / 1_000L - originUs - presentationUs) / 1_000L)
                        + "; about-to-render callback; releasedBuffers is separate Media3 counter, not compositor callback"); });
            player.setMediaSource(new LiveSource(format, token));
            // Pacing starts only after play(), and releasePlayer() cancels it.
            player.prepare(); player.play(); main.post(pace);
        } catch (Exception | LinkageError e) {
            if (!closed && epoch == token) events.error("Media3 initialization " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    // Speeds playback up slightly while it lags behind the newest queued sample.
    private final Runnable pace = new Runnable() {
        // The lag is the newest pts in milliseconds minus the playback position. For example, with
        // the newest pts at 5_400_000 µs and position 5_000 ms, the lag is 400 and speed becomes
        // 1.15. The loop reschedules itself every 500 ms until the decoder is closed or no player
        // exists.
        @Override public void run() {
            ExoPlayer p = player;
            if (closed || p == null) return;
            long lag = latestUs / 1_000L - p.getCurrentPosition();
            float rate = lag > 300 ? 1.15f : lag > 150 ? 1.05f : 1f;
            // Parameters are only set when the rate actually changes.
            if (p.getPlaybackParameters().speed != rate) p.setPlaybackParameters(new PlaybackParameters(rate));
            main.postDelayed(this, 500);
        }
    };

    /**
     * Must run on the main looper. Counters are folded into the bases before being cleared, so
     * outputCount() and renderCount() never go backwards.
     */
    private void releasePlayer() {
        main.removeCallbacks(pace);
        ExoPlayer old = player; player = null;
        if (old != null) { old.clearVideoSurface(); old.release(); }
        synchronized (this) {
            if (counters != null) {
                counters.ensureUpdated();
                releasedBase += counters.renderedOutputBufferCount;
                outputBase += counters.renderedOutputBufferCount + counters.skippedOutputBufferCount
                        + counters.droppedBufferCount;
                counters = null;
            }
        }
    }

    @Override public void close() {
        // Invalidates state under the lock first, so callbacks that arrive while the release is
        // still pending see closed or a newer epoch.
        synchronized (this) { closed = true; ready = false; epoch++; queue.clear(); period = null; }
        if (Looper.myLooper() == Looper.getMainLooper()) releasePlayer();
        else {
            CountDownLatch done = new CountDownLatch(1);
            main.post(() -> { try { releasePlayer(); } finally { done.countDown(); } });
            // Off the main thread, close() waits up to 1.2 s for the release. On timeout the
            // release stays queued and runs later.
            try { if (!done.await(1_200, TimeUnit.MILLISECONDS))
                events.log("M3_RELEASE_PENDING", "UI release queued; output already invalidated"); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        events.log("M3_DECODER_CLOSED", "scheduledCallbacks=" + releases.get()
                + " releasedBuffers=" + renderCount());
    }

    /**
     * The first three bytes stay at their default of zero, giving the prefix 00 00 00 01 before
     * the NAL unit.
     */
    private static byte[] startCode(byte[] nal) { byte[] out = new byte[nal.length + 4];
        out[3] = 1; System.arraycopy(nal, 0, out, 4, nal.length); return out; }

    static final class Sample { final byte[] bytes; final long pts; final boolean key;
        Sample(byte[] b, long p, boolean k) { bytes = b; pts = p; key = k; } }

    /**
     * Exposes one dynamic, non-seekable period of unknown duration, whose samples come entirely
     * from the queue.
     */
    private final class LiveSource extends BaseMediaSource {
        private final MediaItem item = MediaItem.fromUri("carplus://local/native-video");
        private final Format format;
        private final long token;
        LiveSource(Format format, long token) { this.format = format; this.token = token; }
        @Override public MediaItem getMediaItem() { return item; }
        @Override protected void prepareSourceInternal(TransferListener transferListener) {
            refreshSourceInfo(new SinglePeriodTimeline(C.TIME_UNSET, false, true, false, null, item)); }
        @Override public void maybeThrowSourceInfoRefreshError() { }
        /**
         * Publishing the period lets offer() wake it when new samples arrive.
         */
        @Override public MediaPeriod createPeriod(MediaSource.MediaPeriodId id, Allocator allocator, long startUs) {
            LivePeriod p = new LivePeriod(format, token); period = p; return p; }
        /**
         * Clears the field only if no newer period has replaced it.
         */
        @Override public void releasePeriod(MediaPeriod p) { if (period == p) period = null; }
        @Override protected void releaseSourceInternal() { }
    }

    private final class LivePeriod implements MediaPeriod {
        final Format format;
        final TrackGroupArray tracks;
        final long token;
        Callback callback; Handler callbackHandler;
        LivePeriod(Format format, long token) { this.format = format; this.token = token;
            tracks = new TrackGroupArray(new TrackGroup("carplus-video", format)); }
        /**
         * Posts to the thread that prepared the period. The callback is skipped if this period is
         * no longer current.
         */
        void wake() { Handler h = callbackHandler; if (h != null) h.post(() -> { if (callback != null && period == this) callback.onContinueLoadingRequested(this); }); }
        /**
         * Prepares synchronously: the single track group is known before any sample arrives.
         */
        @Override public void prepare(Callback c, long positionUs) { callback = c;
            callbackHandler = new Handler(Looper.myLooper()); c.onPrepared(this); }
        @Override public void maybeThrowPrepareError() { }
        @Override public TrackGroupArray getTrackGroups() { return tracks; }
        /**
         * Creates a fresh stream for each new or non-retained selection and flags it as reset. The
         * position is returned unchanged.
         */
        @Override public long selectTracks(ExoTrackSelection[] selections, boolean[] retain,
                SampleStream[] streams, boolean[] reset, long positionUs) {
            for (int i = 0; i < selections.length; i++) if (selections[i] == null) streams[i] = null;
            else if (streams[i] == null || !retain[i]) { streams[i] = new LiveStream(format, token); reset[i] = true; }
            return positionUs; }
        @Override public void discardBuffer(long positionUs, boolean toKeyframe) { }
        @Override public long readDiscontinuity() { return C.TIME_UNSET; }
        /**
         * Seeking is not supported, and position 0 is always reported.
         */
        @Override public long seekToUs(long positionUs) { return 0; }
        @Override public long getAdjustedSeekPositionUs(long positionUs, SeekParameters params) { return 0; }
        @Override public long getBufferedPositionUs() { return latestUs; }
        @Override public long getNextLoadPositionUs() { return latestUs; }
        /**
         * The period never loads on its own; samples arrive only through offer() and wake().
         */
        @Override public boolean continueLoading(LoadingInfo loadingInfo) { return false; }
        @Override public boolean isLoading() { return false; }
        @Override public void reevaluateBuffer(long positionUs) { }
    }

    private final class LiveStream implements SampleStream {
        final Format format; final long token; boolean formatSent;
        LiveStream(Format format, long token) { this.format = format; this.token = token; }
        @Override public boolean isReady() { synchronized (Media3Decoder.this) { return epoch == token && !queue.isEmpty(); } }
        @Override public void maybeThrowError() { }
        @Override public int readData(FormatHolder holder, DecoderInputBuffer buffer, int readFlags) {
            // The format is delivered before any sample, and again whenever the renderer requires
            // it.
            if (!formatSent || (readFlags & FLAG_REQUIRE_FORMAT) != 0) { holder.format = format;
                formatSent = true; return C.RESULT_FORMAT_READ; }
            // Samples leave the queue in order. A peek reads the head without removing it, and
            // omitting sample data fills in only the timestamp and flags.
            synchronized (Media3Decoder.this) { Sample sample = queue.peekFirst();
                if (sample == null || epoch != token) return C.RESULT_NOTHING_READ;
                buffer.timeUs = sample.pts; buffer.setFlags(sample.key ? C.BUFFER_FLAG_KEY_FRAME : 0);
                if ((readFlags & FLAG_OMIT_SAMPLE_DATA) == 0) {
                    buffer.ensureSpaceForWrite(sample.bytes.length); buffer.data.put(sample.bytes); }
                if ((readFlags & FLAG_PEEK) == 0) queue.removeFirst(); return C.RESULT_BUFFER_READ; }
        }
        @Override public int skipData(long positionUs) { return 0; }
    }
}
