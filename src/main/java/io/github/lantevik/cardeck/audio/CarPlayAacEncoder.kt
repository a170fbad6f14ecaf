/*
 * Wraps an Android MediaCodec AAC-LC stereo encoder and tags each encoded frame with the
 * PcmContent of the input buffer it came from. queue and drain both pass finished frames to the
 * caller's send callback on the calling thread. When input slots or output stop moving, recover
 * resets and reconfigures the codec, up to MAX_CODEC_RESETS times between stretches of stable
 * audio. The time and count limits are the top-level constants at the end of the file.
 */
package io.github.lantevik.cardeck.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.io.Closeable
import java.io.IOException
import java.util.TreeMap

/** AAC encoder that resets a stalled codec a limited number of times before giving up. */
internal class CarPlayAacEncoder(private val rate: Int) : Closeable {
    private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    private val info = MediaCodec.BufferInfo()
    /**
     * Maps input pts in microseconds to the caller's content tag; beyond 64 entries the oldest is
     * dropped, so its late output falls back to PADDING.
     */
    private val inputContent = TreeMap<Long, PcmContent>()
    private var inputFrames = 0L
    /**
     * Counts input buffers queued since the last real AAC output; queue checks it against
     * MAX_FRAMES_WITHOUT_OUTPUT.
     */
    private var framesWithoutOutput = 0
    private var resetsSinceStableOutput = 0
    private var outputFramesSinceReset = 0
    @Volatile var resets = 0; private set
    @Volatile var inputTimeouts = 0L; private set

    init {
        // Releases the codec when configuration throws, since the caller never receives an
        // instance to close.
        try { configure() } catch (error: Exception) { codec.release(); throw error }
    }

    private fun configure() {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 2).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 192_000)
            // 4096 bytes is one 1024-frame block of 16-bit stereo PCM.
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096)
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
    }

    /**
     * Throws once MAX_CODEC_RESETS resets have run without stable output, so the third stall
     * fails. inputFrames is kept, so pts keeps rising across resets, while stale pts mappings are
     * cleared.
     */
    private fun recover(reason: String) {
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
        if (resetsSinceStableOutput >= MAX_CODEC_RESETS) {
            throw IOException("AAC encoder $reason stalled after $MAX_CODEC_RESETS resets")
        }
        codec.reset()
        configure()
        resets++
        resetsSinceStableOutput++
        outputFramesSinceReset = 0
        framesWithoutOutput = 0
        inputContent.clear()
    }

    fun queue(pcm: ByteArray, content: PcmContent, send: (ByteArray, PcmContent) -> Unit) {
        // After 32 queued buffers with no AAC, one nonblocking drain decides: any output clears
        // the counter, and no output resets the codec.
        if (framesWithoutOutput >= MAX_FRAMES_WITHOUT_OUTPUT && !drain(0, send)) recover("output")
        var inputWaits = 0
        while (!Thread.currentThread().isInterrupted) {
            var slot = codec.dequeueInputBuffer(INPUT_WAIT_US)
            if (slot < 0) {
                inputTimeouts++
                val flowing = drain(0, send)
                // Each timeout waits INPUT_WAIT_US and drains so finished output can free slots;
                // only the eighth, about 160 ms of waiting, escalates.
                if (++inputWaits != MAX_INPUT_WAITS) continue
                // AAC output, not input capacity, releases input slots. Recover unless output is
                // still flowing and an input slot has freed up.
                if (!flowing || codec.dequeueInputBuffer(0).also { slot = it } < 0) {
                    recover("input")
                    inputWaits = 0
                    continue
                }
            }
            // Each call advances the clock by 1024 frames whatever pcm.size is; at 48000 Hz the
            // second buffer gets pts 1024 * 1000000 / 48000 = 21333.
            val pts = inputFrames * 1_000_000 / rate
            codec.getInputBuffer(slot)!!.run { clear(); put(pcm) }
            codec.queueInputBuffer(slot, 0, pcm.size, pts, 0)
            inputContent[pts] = content
            if (inputContent.size > 64) inputContent.pollFirstEntry()
            inputFrames += 1024
            framesWithoutOutput++
            return
        }
        throw InterruptedException()
    }

    fun drain(timeout: Long, send: (ByteArray, PcmContent) -> Unit): Boolean {
        var wait = timeout
        var flowing = false
        while (true) {
            // Only the first dequeue waits for timeout; later ones take what is ready and stop at
            // the first empty poll, returning whether any real AAC was sent.
            val slot = codec.dequeueOutputBuffer(info, wait)
            wait = 0
            when (slot) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> continue
                in 0..Int.MAX_VALUE -> {
                    val aac = try {
                        // Codec config and empty buffers are released but neither sent nor counted
                        // as output.
                        if (info.size <= 0 || info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) null
                        else codec.getOutputBuffer(slot)!!.run {
                            position(info.offset); limit(info.offset + info.size)
                            ByteArray(info.size).also { get(it) }
                        }
                    } finally {
                        codec.releaseOutputBuffer(slot, false)
                    }
                    // Stable means audio, not opaque MediaCodec calls. A reset ends only after
                    // five seconds of real AAC, so several quick resets cannot hide stalled playback.
                    aac?.let {
                        framesWithoutOutput = 0
                        // At 48000 Hz this takes 235 frames, since 235 * 1024 = 240640 is the
                        // first count to reach 48000 * 5.
                        if (resetsSinceStableOutput > 0 &&
                            ++outputFramesSinceReset * 1024 >= rate * STABLE_AUDIO_SECONDS
                        ) {
                            resetsSinceStableOutput = 0
                        }
                        flowing = true
                        val pts = info.presentationTimeUs
                        // The pts + 1 lookup and the one-frame window match an output pts a
                        // microsecond early or up to 21333 µs late at 48000 Hz; anything else
                        // becomes PADDING.
                        val owner = inputContent.floorEntry(pts + 1)
                        val content = if (pts >= 0 && owner != null &&
                            pts - owner.key < 1024 * 1_000_000L / rate
                        ) owner.value else PcmContent.PADDING
                        send(it, content)
                    }
                }
                else -> return flowing
            }
        }
    }

    override fun close() { codec.release() }
}

// Time and count limits for the AAC encoder's input waits, stall detection and codec resets.
internal const val INPUT_WAIT_US = 20_000L

internal const val MAX_INPUT_WAITS = 8

// Seconds of real AAC output needed before the reset counter clears.
internal const val STABLE_AUDIO_SECONDS = 5

internal const val MAX_CODEC_RESETS = 2

internal const val MAX_FRAMES_WITHOUT_OUTPUT = 32
