/*
 * AudioPlayback as a CarPlay session wires it (LoopbackSession: CarPlayAudioSource with
 * audio::carPlayMuted and audio::ttsMuted): each audio event goes to the CarPlay mixer
 * (ProjectionPcm, asked with muteTts() as its navigationAbove) and to AudioPlayback.accept. The
 * phone's track is written only while no mute owner holds the sound and no call is on;
 * navigation stays out of the remote mix while the phone plays it and is mixed over ducked media
 * once the mixer has sent and so owns the sound. A failing track is retried with back-off and
 * then given up; a disabled TTS stream goes back to the remote mix.
 */
package dev.carmode.carplusprobe;

import static org.junit.Assert.*;

import android.app.Application;
import android.media.AudioManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioPlaybackTest {
  private final List<String> logs = new ArrayList<>();
  private final List<byte[]> played = new ArrayList<>();
  private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data);
  private final AudioPlayback audio =
      new AudioPlayback(RuntimeEnvironment.getApplication(), SourceProfile.OPPO, (tag, detail) -> logs.add(tag));
  private final CarPlayAudioSource carPlay = new CarPlayAudioSource(audio::carPlayMuted, audio::ttsMuted);
  private ProjectionPcm mixer;

  @After public void reset() { ShadowAudioTrack.removeAudioDataListener(listener); ShadowAudioTrack.resetTest(); }

  private static AudioProtocol.Event event(AudioProtocol.Kind kind, int value) {
    // 80 ms, the CarPlay mixer's media prefill.
    byte[] pcm = new byte[3_840 * 4];
    for (int i = 0; i < pcm.length; i += 2) { pcm[i] = (byte) value; pcm[i + 1] = (byte) (value >> 8); }
    return new AudioProtocol.Event(kind, new AudioProtocol.Format(48_000, 2, 16), kind == AudioProtocol.Kind.PCM ? pcm : null);
  }

  private void send(boolean tts, AudioProtocol.Kind kind, long now) {
    AudioProtocol.Event e = event(kind, 10_000);
    carPlay.accept(tts, e);
    audio.accept(tts, e, now);
  }

  private short mixed() {
    byte[] block = mixer.block(carPlay.muteTts(), 48);
    return (short) ((block[0] & 255) | (block[1] << 8));
  }

  @Test public void muteOwnersSilenceThePhoneAndHandNavigationToTheRemoteMix() {
    ShadowAudioTrack.addAudioDataListener(listener);
    send(false, AudioProtocol.Kind.INIT, 10_000);
    send(true, AudioProtocol.Kind.INIT, 10_000);
    mixer = carPlay.begin(48_000);
    send(false, AudioProtocol.Kind.PCM, 10_020);
    send(true, AudioProtocol.Kind.PCM, 10_020);
    assertEquals(2, played.size());
    assertEquals(10_000, mixed());

    carPlay.sent(mixer);
    send(false, AudioProtocol.Kind.PCM, 10_040);
    send(true, AudioProtocol.Kind.PCM, 10_040);
    assertEquals(2, played.size());
    assertEquals(3_000 + 9_000, mixed());

    carPlay.end(mixer);
    audio.focusMuted(true);
    audio.remoteMuted(true);
    audio.focusMuted(false);
    send(false, AudioProtocol.Kind.PCM, 10_060);
    assertEquals(2, played.size());
    audio.remoteMuted(false);
    send(false, AudioProtocol.Kind.PCM, 10_080);
    assertEquals(3, played.size());
    assertTrue(audio.ttsMuted());

    // A call must hold for 500 ms before the phone track falls silent.
    RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
    send(false, AudioProtocol.Kind.PCM, 10_100);
    assertEquals(4, played.size());
    send(false, AudioProtocol.Kind.PCM, 10_600);
    assertEquals(4, played.size());
  }

  @Test public void failingTrackBacksOffThenGivesUpAndDisabledTtsLeavesTheRemoteMix() {
    ShadowAudioTrack.enableIllegalStateOnPlay(true);
    send(false, AudioProtocol.Kind.INIT, 10_000);
    for (long now : new long[]{10_000, 10_100, 10_300, 11_300, 13_300}) send(false, AudioProtocol.Kind.PCM, now);
    assertEquals(3, logs.stream().filter("AUDIO_OUTPUT_RECOVERING"::equals).count());
    assertTrue(logs.contains("AUDIO_OUTPUT_FAILED"));

    audio.disable(true, "unsupported required audio format");
    assertTrue(audio.disabled(true));
    assertFalse(audio.disabled(false));
    assertFalse(audio.ttsMuted());
    assertTrue(logs.contains("AUDIO_LANE_DISABLED"));
    audio.close();
  }
}
