/*
 * Maps a source family and its reported service version to the audio handling used for it. Exact
 * family and version pairs get their own constant; other known families fall back to
 * PCM_V1_COMPATIBILITY, and anything else is UNSUPPORTED, for which parse throws before reading
 * the packet.
 */
package dev.carmode.carplusprobe;

import java.io.IOException;
import java.util.function.LongSupplier;

public enum AudioProfile {
  UNSUPPORTED,
  OPPO_8_6_8_260,
  VIVO_8_8_4_273,
  XIAOMI_PCM_V1,
  HONOR_8_8_5_274,
  // Known source family without a matched service version; no microphone.
  PCM_V1_COMPATIBILITY;

  public static AudioProfile select(SourceProfile source, long serviceVersion) {
    // A null source or a non-positive version gives UNSUPPORTED even for a known family; SAMSUNG
    // has no exact match, so a positive version always gives PCM_V1_COMPATIBILITY.
    if (source == null || serviceVersion <= 0) return UNSUPPORTED;
    if (source == SourceProfile.OPPO && serviceVersion == 260) return OPPO_8_6_8_260;
    if (source == SourceProfile.VIVO && serviceVersion == 273) return VIVO_8_8_4_273;
    if (source == SourceProfile.XIAOMI && (serviceVersion == 258 || serviceVersion == 274)) {
      return XIAOMI_PCM_V1;
    }
    if (source == SourceProfile.HONOR && serviceVersion == 274) return HONOR_8_8_5_274;
    return switch (source) {
      case OPPO, VIVO, XIAOMI, HONOR, SAMSUNG -> PCM_V1_COMPATIBILITY;
      default -> UNSUPPORTED;
    };
  }

  AudioProfile onSourceConnected(
      SourceProfile source, boolean protocolSupported, LongSupplier serviceVersion) {
    // Only an UNSUPPORTED OPPO profile is reselected, once the protocol is supported, and the
    // supplier is called only in that case; for example, version 260 gives OPPO_8_6_8_260. Every
    // other profile is returned unchanged.
    if (this == UNSUPPORTED && source == SourceProfile.OPPO && protocolSupported) {
      return select(source, serviceVersion.getAsLong());
    }
    return this;
  }

  public boolean microphoneSupported() {
    return this != UNSUPPORTED && this != PCM_V1_COMPATIBILITY;
  }

  public void requireSupported() throws IOException {
    if (this == UNSUPPORTED) {
      throw new IOException("未识别到受支持的车联组件，互联音频不可用");
    }
  }

  public AudioProtocol.Event parse(
      boolean tts, int packetType, byte[] payload,
      AudioProtocol.Decryptor decryptor) throws IOException {
    requireSupported();
    // The boolean is passed unchanged as AudioProtocol.parse's first argument, which picks between
    // its 0x4xxxx and 0x3xxxx packet sets.
    return AudioProtocol.parse(tts, packetType, payload, decryptor);
  }
}
