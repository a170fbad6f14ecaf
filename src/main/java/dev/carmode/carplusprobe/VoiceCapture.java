/*
 * Runs on-demand phone microphone capture for a LoopbackSession. request() posts to the main
 * looper, which checks that the session is still live, asks for RECORD_AUDIO if needed, and then
 * creates a MicrophoneStream registered with SessionService whose sink forwards PCM frames to the
 * session. All flags are changed only inside runnables posted to the main looper; capture is
 * volatile so active() can be read from any thread. stop and close mark the capture as stopping
 * and ask the stream to stop. The stream's ended callback, posted back to main, clears capture and
 * starts a new stream if a request arrived meanwhile. openInput supplies the 16 kHz mono PCM16
 * AudioRecord input used by the stream.
 */
package dev.carmode.carplusprobe;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.IOException;
import java.util.Arrays;

public final class VoiceCapture {

    VoiceCapture(Context context, LoopbackSession session) {
        app = (ProbeApplication) context.getApplicationContext();
        this.session = session;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ProbeApplication app;
    private final LoopbackSession session;
    private volatile MicrophoneStream capture;
    /**
     * Set only by close and never cleared, so live() stays false for this instance afterwards.
     */
    private boolean closed;
    /**
     * True while a caller still wants capture; cleared by stop, by failure, or when a stream ends
     * without a pending restart.
     */
    private boolean wanted;
    /**
     * Prevents a second permission dialog while one is pending; reset by permissionResult whatever
     * the answer.
     */
    private boolean permissionRequested;
    /**
     * Preroll requests are ORed in, so once any request asks for preroll it stays set until wanted
     * is cleared.
     */
    private boolean prepare;
    /**
     * True between asking the current stream to stop and receiving its ended callback.
     */
    private boolean stopping;

    public boolean active() { return capture != null; }

    public void request(boolean withPreroll) {
        main.post(() -> {
            if (!live()) return;
            wanted = true;
            prepare |= withPreroll;
            ensureStarted();
        });
    }

    /**
     * In browser mode capture additionally requires projection authorization; otherwise only the
     * closed flag and the session's identity and closing state matter.
     */
    private boolean live() {
        return !closed
                && app.session == session
                && !session.isClosing()
                && (!app.settings.browser() || app.projection.authorized());
    }

    private void ensureStarted() {
        if (!wanted || !live()) return;
        // While a stop is pending the new request is not forwarded. wanted stays true, so the
        // ended callback restarts capture with a fresh stream.
        if (capture != null) {
            if (!stopping) capture.request(prepare);
            return;
        }
        if (app.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            MainActivity activity = app.activity.get();
            // The dialog is requested only once; if no activity is available or it declines, the
            // user is told to retry. While a request is pending the method just returns and waits
            // for permissionResult.
            if (!permissionRequested && activity != null
                    && activity.requestVoicePermission()) {
                permissionRequested = true;
                app.logs.add("MIC_PERMISSION_REQUEST",
                        "user-invoked voice; capture waits for runtime permission");
            } else if (!permissionRequested) {
                failed("请返回 CarMode 后再次点击语音，并允许使用麦克风");
            }
            return;
        }
        MicrophoneStream stream = new MicrophoneStream(this::openInput,
                new MicrophoneStream.Sink() {
            @Override public void prepared() throws IOException {
                if (!live()) throw new IOException("voice authorization ended");
                session.microphonePrepared();
            }

            // Liveness and permission are re-checked on every frame, so revoking either ends
            // capture at the next frame.
            @Override public void pcm(byte[] frame) throws IOException {
                try {
                    if (!live()
                            || app.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        throw new IOException("voice permission ended");
                    }
                    session.microphonePcm(frame);
                } finally {
                    // Runs even when the frame is rejected, so the buffer never keeps audio after
                    // this call returns.
                    Arrays.fill(frame, (byte) 0);
                }
            }

            @Override public void ended(MicrophoneStream ended, String reason,
                                        long packets, long bytes) {
                main.post(() -> {
                    SessionService service = app.service;
                    if (service != null) service.endMicrophone(ended);
                    // restart is computed before capture is cleared. An ended callback for an
                    // older stream, where capture != ended, leaves the current state untouched.
                    boolean restart = capture == ended && stopping && wanted;
                    if (capture == ended) {
                        capture = null;
                        stopping = false;
                        if (!restart) {
                            wanted = false;
                            prepare = false;
                        }
                    }
                    app.logs.add("MIC_CAPTURE_END", "reason=" + reason
                            + " packets=" + packets + " pcmBytes=" + bytes
                            + "; recorder released; no recording stored");
                    // The toast is shown only if the session is still live and the reason is
                    // TIMEOUT or starts with FAILED_; ordinary stops end silently.
                    if (live() && (reason.startsWith("FAILED_") || reason.equals("TIMEOUT"))) {
                        Toast.makeText(app, reason.equals("TIMEOUT")
                                ? "语音收音已超时，请重新点击语音"
                                : "无法使用麦克风，请检查录音权限和系统麦克风开关后重试",
                                Toast.LENGTH_LONG).show();
                    }
                    if (restart) ensureStarted();
                });
            }
        });
        SessionService service = app.service;
        // If there is no service or it refuses the stream, capture stays null and the request is
        // dropped through failed().
        if (service == null || !service.beginMicrophone(stream)) {
            failed("无法启动语音收音，请返回 CarMode 后重试");
            return;
        }
        // capture is assigned before request() so active() is already true and later calls forward
        // to this stream.
        capture = stream;
        app.logs.add("MIC_CAPTURE_START",
                "16kHz mono PCM16; phone microphone; only for requested utterance; maximum 30s");
        stream.request(prepare);
    }

    public void permissionResult(boolean granted) {
        main.post(() -> {
            permissionRequested = false;
            // A result that arrives after a stop or close is ignored apart from clearing the
            // pending-request flag.
            if (!wanted || !live()) return;
            if (granted) ensureStarted();
            else failed("未授予麦克风权限，语音无法收音；可在系统应用权限中允许后重试");
        });
    }

    private void failed(String message) {
        wanted = false;
        prepare = false;
        app.logs.add("MIC_UNAVAILABLE", message);
        Toast.makeText(app, message, Toast.LENGTH_LONG).show();
    }

    public void stop(String reason) {
        main.post(() -> stopNow(reason));
    }

    /**
     * stopping is set before stop() so an ended callback for this stream sees it. Clearing wanted
     * first means no restart unless a new request comes in.
     */
    private void stopNow(String reason) {
        wanted = false;
        prepare = false;
        if (capture != null) {
            stopping = true;
            capture.stop(reason);
        }
    }

    public void close() {
        main.post(() -> {
            // closed is set before stopNow, so live() rejects every later request, and the ended
            // callback neither restarts nor shows a toast.
            closed = true;
            stopNow("SESSION_CLOSED");
        });
    }

    private MicrophoneStream.Input openInput() throws IOException {
        // getMinBufferSize returns a negative error code when the format is unsupported, hence the
        // test for values at or below zero.
        int minimum = AudioRecord.getMinBufferSize(16000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) throw new IOException("16kHz microphone unavailable");
        AudioRecord recorder = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(16000)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setBufferSizeInBytes(Math.max(minimum * 2, 4096))
                .build();
        // The recorder is released before throwing, so a failed build does not hold the audio
        // device.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new IOException("microphone not initialized");
        }
        try {
            // Prefers the first built-in microphone found; if none is listed the default route is
            // used.
            for (AudioDeviceInfo device : app.getSystemService(AudioManager.class)
                    .getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                    recorder.setPreferredDevice(device);
                    break;
                }
            }
        } catch (RuntimeException ignored) {
            // Keep the default input route if the built-in microphone can't be preferred.
        }
        return new MicrophoneStream.Input() {
            private long nextPolicyCheckMs;
            @Override public void start() throws IOException {
                recorder.startRecording();
                if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IOException("microphone did not start");
                }
            }

            @Override public int read(byte[] destination) throws IOException {
                long now = SystemClock.elapsedRealtime();
                // The mute and silencing checks run at most every 500 ms; a read at t=1000
                // schedules the next check for t=1500, and reads before then skip them.
                if (now >= nextPolicyCheckMs) {
                    nextPolicyCheckMs = now + 500;
                    if (app.getSystemService(AudioManager.class).isMicrophoneMute()) {
                        throw new IOException("system microphone muted");
                    }
                    AudioRecordingConfiguration configuration =
                            recorder.getActiveRecordingConfiguration();
                    if (configuration != null && configuration.isClientSilenced()) {
                        throw new IOException("microphone silenced by audio policy");
                    }
                }
                // The read is non-blocking, so it may return 0 or a negative error code, which is
                // passed to the caller unchanged.
                return recorder.read(destination, 0, destination.length,
                        AudioRecord.READ_NON_BLOCKING);
            }

            @Override public void close() {
                try {
                    // stop() is called only while recording, and release() always runs in finally,
                    // even if stop throws.
                    if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        recorder.stop();
                    }
                } finally {
                    recorder.release();
                }
            }
        };
    }
}
