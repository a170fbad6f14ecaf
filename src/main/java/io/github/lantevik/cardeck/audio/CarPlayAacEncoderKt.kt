/*
 * Time and count limits for the AAC encoder's input waits, stall detection and codec resets.
 */
package io.github.lantevik.cardeck.audio

internal const val INPUT_WAIT_US = 20_000L

internal const val MAX_INPUT_WAITS = 8

// Seconds of real AAC output needed before the reset counter clears.
internal const val STABLE_AUDIO_SECONDS = 5

internal const val MAX_CODEC_RESETS = 2

internal const val MAX_FRAMES_WITHOUT_OUTPUT = 32
