/*
 * Plays one session's MEDIA and TTS streams on the phone, one AudioTrack per stream (Lane), and
 * owns the answer to "who has the sound". Each reader thread calls accept() for its own stream;
 * the Lane writes PCM blocking on that thread, so a full track slows only that stream's reader.
 *
 * Mute owners: focusMuted (manual focus check lost focus), remoteMuted (the browser owns the
 * sound) and carPlayMuted (CarPlay or EasyConn sends it). While any owner holds the sound, or the
 * phone is in a call (AudioRecovery.ModeGate, 500 ms debounce), lanes pause and drop PCM. While
 * the phone itself plays TTS (no owner, TTS neither disabled nor given up) ttsMuted() is true,
 * so the remote mixes (ProjectionPcm navigationAbove) leave navigation out instead of playing it
 * twice; and local media is ducked to 30% for 500 ms after each TTS chunk, as ProjectionPcm
 * ducks its mix.
 *
 * Parts: AudioTiming (one per lane) measures input and writes on the route 0 phone_track,
 * 1 browser, 2 carplay, 3 both and is sampled every 5 s into AUDIO_TIMING* lines;
 * BluetoothMediaOutputs keeps only connected Bluetooth outputs when a track picks its preferred
 * device; AudioRecovery rebuilds a failed track after 250/1000/2000 ms and gives the lane up
 * (AUDIO_OUTPUT_FAILED) after three failures in a minute; MediaAudioHintGate logs
 * AUDIO_MEDIA_HINT once media PCM has kept arriving for 3 s while the phone plays it (or, for
 * 16-bit stereo media, while the screen is on). Mute flags are volatile and only read by the
 * lanes, so callers on UI, service and mixer threads never block on a track.
 */
package dev.carmode.carplusprobe;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.PowerManager;
import android.os.SystemClock;

/** Thread-safe local playback of a session's MEDIA and TTS PCM. */
public final class AudioPlayback {
    public interface Events {
        void log(String tag, String detail);
    }

    private static final long SAMPLE_MS = 5_000, DUCK_MS = 500;

    private final SourceProfile source;
    private final Events events;
    private final AudioManager manager;
    private final PowerManager power;
    private final BluetoothMediaOutputs outputs;
    private final AudioRecovery.ModeGate callMode = new AudioRecovery.ModeGate();
    private final Lane media = new Lane(false), tts = new Lane(true);
    private volatile boolean focusMuted, remoteMuted, carPlayMuted, closed;
    /** Local media stays ducked until this elapsedRealtime. */
    private volatile long duckUntil;

    public AudioPlayback(Context context, SourceProfile source, Events events) {
        this.source = source;
        this.events = events;
        manager = context.getSystemService(AudioManager.class);
        power = context.getSystemService(PowerManager.class);
        outputs = new BluetoothMediaOutputs(context, events);
    }

    public void accept(boolean tts, AudioProtocol.Event event, long nowMs) {
        (tts ? this.tts : media).accept(event, nowMs);
    }

    public boolean disabled(boolean tts) { return (tts ? this.tts : media).disabled; }

    /** Stops local playback of one stream for the rest of the session. */
    public void disable(boolean tts, String reason) {
        Lane lane = tts ? this.tts : media;
        synchronized (lane) {
            if (lane.disabled) return;
            lane.disabled = true;
            lane.release();
        }
        events.log("AUDIO_LANE_DISABLED", lane.name + " " + reason);
    }

    public synchronized void focusMuted(boolean muted) {
        if (focusMuted != muted) { focusMuted = muted; owners(); }
    }
    public synchronized void remoteMuted(boolean muted) {
        if (remoteMuted != muted) { remoteMuted = muted; owners(); }
    }
    public synchronized void carPlayMuted(boolean muted) {
        if (carPlayMuted != muted) { carPlayMuted = muted; owners(); }
    }

    /** True while the phone plays TTS itself, so remote mixes must leave it out. */
    public boolean ttsMuted() { return !muted() && !tts.disabled && !tts.gaveUp; }

    public String timingSnapshot() {
        long now = SystemClock.elapsedRealtime();
        return "MEDIA " + media.timing.snapshot(now) + "\nTTS " + tts.timing.snapshot(now);
    }

    public void close() {
        closed = true;
        synchronized (media) { media.release(); }
        synchronized (tts) { tts.release(); }
        outputs.close();
    }

    private boolean muted() { return focusMuted || remoteMuted || carPlayMuted; }

    private int route() { return (remoteMuted ? 1 : 0) | (carPlayMuted ? 2 : 0); }

    private void owners() {
        events.log("AUDIO_OWNER", "phone=" + !muted() + " focusMuted=" + focusMuted
                + " remoteMuted=" + remoteMuted + " carPlayMuted=" + carPlayMuted);
    }

    /** One stream's track and state; its methods run under the lane's monitor. */
    private final class Lane {
        final boolean tts;
        final String name;
        final AudioTiming timing = new AudioTiming();
        final AudioRecovery recovery = new AudioRecovery();
        final MediaAudioHintGate hint = new MediaAudioHintGate();
        volatile boolean disabled, gaveUp;
        AudioProtocol.Format format;
        AudioTrack track;
        boolean paused, hinted;
        long retryAt, bytes, lastSample, underruns;
        float volume = 1f;

        Lane(boolean tts) { this.tts = tts; name = tts ? "TTS" : "MEDIA"; }

        synchronized void accept(AudioProtocol.Event event, long now) {
            if (disabled || closed) return;
            switch (event.kind) {
                case INIT -> {
                    release();
                    format = event.format;
                    paused = false;
                    timing.boundary(route(), now);
                }
                case STOP, PAUSE -> { paused = true; stop(); timing.boundary(route(), now); }
                case RESUME -> paused = false;
                case END -> { if (tts) duckUntil = 0; timing.boundary(route(), now); }
                case PCM -> pcm(event.pcm, now);
            }
        }

        private void pcm(byte[] pcm, long now) {
            if (format == null || paused || pcm.length == 0) return;
            boolean audible = false;
            for (byte b : pcm) if (b != 0) { audible = true; break; }
            int route = route();
            timing.input(now, route, pcm.length * 1000L / format.bytesPerSecond(), audible);
            if (audible && route == 0) timing.audibleInput();
            boolean call;
            synchronized (callMode) { call = callMode.update(now, manager.getMode()); }
            boolean phone = !muted() && !call;
            if (!tts) hint(now, phone, pcm.length);
            if (!phone || gaveUp) stop();
            else if (now < retryAt) timing.dropped();
            else write(pcm, now);
            if (lastSample == 0) lastSample = now;
            else if (now - lastSample >= SAMPLE_MS) sample(now);
        }

        private void write(byte[] pcm, long now) {
            try {
                if (track == null) track = build();
                if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) track.play();
                if (tts) duckUntil = now + DUCK_MS;
                else {
                    float next = now < duckUntil ? 0.3f : 1f;
                    if (next != volume) track.setVolume(volume = next);
                }
                long started = SystemClock.elapsedRealtime();
                int written = track.write(pcm, 0, pcm.length, AudioTrack.WRITE_BLOCKING);
                if (written < 0) throw new IllegalStateException("AudioTrack.write " + written);
                timing.write(now, SystemClock.elapsedRealtime() - started);
            } catch (RuntimeException failure) {
                release();
                long delay = recovery.failure(now);
                if (delay < 0) {
                    gaveUp = true;
                    events.log("AUDIO_OUTPUT_FAILED", name + " " + failure.getMessage()
                            + "; local playback stopped, other routes continue");
                } else {
                    retryAt = now + delay;
                    events.log("AUDIO_OUTPUT_RECOVERING", name + " retryMs=" + delay
                            + " attempt=" + recovery.attempts + " " + failure.getMessage());
                }
            }
        }

        private AudioTrack build() {
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setSampleRate(format.rate)
                    .setChannelMask(format.channels == 2
                            ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(format.bits == 16
                            ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT)
                    .build();
            AudioTrack created = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(tts ? AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE
                                    : AudioAttributes.USAGE_MEDIA)
                            .setContentType(tts ? AudioAttributes.CONTENT_TYPE_SPEECH
                                    : AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(audioFormat)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    // At least 200 ms of audio, so a late reader does not underrun at once.
                    .setBufferSizeInBytes(Math.max(format.bytesPerSecond() / 5,
                            AudioTrack.getMinBufferSize(format.rate, audioFormat.getChannelMask(),
                                    audioFormat.getEncoding())))
                    .build();
            // Only Bluetooth outputs that are really connected may be preferred; without one the
            // system's default route stays.
            long started = SystemClock.elapsedRealtime();
            AudioDeviceInfo preferred = null;
            for (AudioDeviceInfo device
                    : outputs.connectedOnly(manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))) {
                if (BluetoothMediaOutputs.isMedia(device)) { preferred = device; break; }
            }
            if (preferred != null) created.setPreferredDevice(preferred);
            timing.routeQuery(SystemClock.elapsedRealtime() - started);
            volume = 1f;
            underruns = 0;
            events.log("AUDIO_OUTPUT", name + " " + format + " source=" + source
                    + " route=phone_track device=" + (preferred == null ? "default" : preferred.getType()));
            return created;
        }

        /** The hint counts received media bytes; canonical media is 16-bit stereo. */
        private void hint(long now, boolean phone, int length) {
            bytes += length;
            if (!MediaAudioHintGate.windowEligible(phone, format.channels == 2 && format.bits == 16,
                    !hinted, power != null && power.isInteractive())) {
                hint.reset();
                return;
            }
            if (!hint.observe(now, bytes)) return;
            hinted = true;
            events.log("AUDIO_MEDIA_HINT", "MEDIA " + format + " advancing for 3s; phone=" + phone);
        }

        private void sample(long now) {
            lastSample = now;
            int total = track == null ? 0 : track.getUnderrunCount();
            int delta = Math.max(0, total - (int) underruns);
            underruns = total;
            AudioTiming.Sample sample = timing.sample(now, 0,
                    track == null ? -1 : track.getRoutedDevice() == null ? 0
                            : track.getRoutedDevice().getType(), delta, -1);
            if (sample != null) events.log(sample.stage, name + " " + sample.detail);
        }

        /** Pauses and empties the track so a muted lane falls silent at once. */
        private void stop() {
            if (track == null || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) return;
            track.pause();
            track.flush();
        }

        void release() {
            if (track == null) return;
            try { track.pause(); track.flush(); } catch (RuntimeException ignored) { }
            track.release();
            track = null;
        }
    }
}
