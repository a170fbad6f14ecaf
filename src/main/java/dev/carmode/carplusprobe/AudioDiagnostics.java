/*
 * tone() plays a short generated sine on a worker thread, one at a time. focus() replaces any held
 * focus request and mutes or unmutes the current session's audio, both from the grant result and
 * from later focus changes. release() interrupts the tone, abandons focus and unmutes the session.
 * All three synchronize on the instance, and focusEpoch makes the listeners of replaced requests
 * do nothing.
 */
package dev.carmode.carplusprobe;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

// User-operated audio checks: a synthetic test tone and a manual audio focus
// request.
public final class AudioDiagnostics {
  private final ProbeApplication app;
  private final AudioManager manager;
  private Thread tone;
  private AudioFocusRequest focus;
  /**
   * Volatile because the focus-change listener reads it on a callback thread, outside the instance
   * lock.
   */
  private volatile int focusEpoch;

  public AudioDiagnostics(ProbeApplication app) {
    this.app = app;
    this.manager = app.getSystemService(AudioManager.class);
  }

  public synchronized void tone() {
    // A second request while the previous thread is alive only logs and returns, so tones never
    // overlap.
    if (tone != null && tone.isAlive()) {
      app.logs.add("DIAGNOSTIC_TONE_BUSY", "previous tone still active");
      return;
    }
    tone = new Thread(() -> {
      AudioTrack track = null;
      try {
        // 44100 samples/s × 2 bytes × 300 ms / 1000 = 26460 bytes, which is 13230 mono 16-bit
        // samples.
        byte[] pcm = new byte[44100 * 2 * 300 / 1000];
        int samples = pcm.length / 2;
        for (int i = 0; i < samples; i++) {
          // The envelope rises linearly over the first 220 samples and falls over the last 220
          // (about 5 ms each); samples in between use 1.0, which avoids clicks at the edges.
          double ramp = Math.min(1.0, Math.min(i, samples - 1 - i) / 220.0);
          // 3276 is about a tenth of the 16-bit peak of 32767, so the 1000 Hz tone plays at
          // roughly 10% of full scale.
          int value = (int) (Math.sin(
              2.0 * Math.PI * 1000 * i / 44100) * 3276.0 * ramp);
          // Low byte first, then high byte: the little-endian order that ENCODING_PCM_16BIT data
          // uses.
          pcm[2 * i] = (byte) value;
          pcm[2 * i + 1] = (byte) (value >>> 8);
        }
        track = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
            .setAudioFormat(new AudioFormat.Builder()
                .setSampleRate(44100)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build())
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.length)
            .build();
        // Routes to the built-in speaker when one is listed; otherwise the track keeps the
        // system's default routing.
        for (AudioDeviceInfo device
            : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
          if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
            track.setPreferredDevice(device);
            break;
          }
        }
        // release() may have interrupted the thread during setup; this skips writing and playing,
        // and finally still releases the track.
        if (Thread.currentThread().isInterrupted()) return;
        if (track.write(pcm, 0, pcm.length) != pcm.length) {
          throw new IllegalStateException("short diagnostic tone write");
        }
        track.play();
        app.logs.add("DIAGNOSTIC_TONE",
            "synthetic 1000Hz/300ms; not Car+ audio");
        // 380 ms gives the 300 ms buffer time to finish before finally stops and releases the
        // track; an interrupt cuts it short.
        Thread.sleep(380);
      } catch (InterruptedException ignored) {
        // Restores the interrupt flag that the catch cleared.
        Thread.currentThread().interrupt();
      } catch (Exception error) {
        app.logs.add("DIAGNOSTIC_TONE_FAILED",
            error.getClass().getSimpleName());
      } finally {
        if (track != null) {
          try {
            track.stop();
          } catch (Exception ignored) {
          }
          track.release();
        }
      }
    }, "receiver-diagnostic-tone");
    tone.start();
  }

  public synchronized boolean focus() {
    // Each listener captures the epoch it was built under; a later focus() or release() increments
    // the field, so older listeners return early.
    int epoch = ++focusEpoch;
    if (focus != null) manager.abandonAudioFocusRequest(focus);
    focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build())
        .setOnAudioFocusChangeListener(change -> {
          if (epoch != focusEpoch) return;
          app.logs.add("MANUAL_AUDIO_FOCUS_CHANGE", "change=" + change);
          LoopbackSession current = app.session;
          // A negative change (a focus loss) mutes the session audio, and a gain unmutes it.
          if (current != null) current.audio.focusMuted(change < 0);
        })
        .build();
    int result = manager.requestAudioFocus(focus);
    LoopbackSession current = app.session;
    if (current != null) {
      current.audio.focusMuted(result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }
    app.logs.add("MANUAL_AUDIO_FOCUS_RESULT", "result=" + result
        + "; may affect source music; not automatic connection behavior");
    return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  public synchronized void release() {
    // The epoch is incremented first, so a focus callback that races with the abandon is ignored;
    // the session is unmuted whether or not focus was held.
    focusEpoch++;
    if (tone != null) tone.interrupt();
    if (focus != null) {
      manager.abandonAudioFocusRequest(focus);
      focus = null;
    }
    LoopbackSession current = app.session;
    if (current != null) current.audio.focusMuted(false);
  }
}
