/*
 * Transcodes incoming AVC access units in three stages: a MediaCodec decoder renders into the
 * canvas input surface, the canvas draws the latest decoded picture onto the encoder's input
 * surface, and the encoder yields re-encoded frames. Callers feed units with offer and call pump
 * repeatedly. Each pump drains encoder output, releases up to three decoded buffers to the canvas,
 * draws when the output cadence or a hidden notice calls for it, then drains again. Notices are
 * overlaid by the canvas, and close releases all three stages.
 */
package io.github.lantevik.cardeck.video

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.view.Surface
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Decodes incoming AVC frames onto a canvas surface and re-encodes the drawn picture through a
 * surface encoder. Decoded frames are latched as they arrive, while drawing follows the output
 * frame cadence, so decoding and presentation run independently.
 */
internal class CarPlayTranscoder(
    source: NativeFrame,
    requested: CarPlayPicture,
    private val sourceFps: Int,
    private val outputFps: Int,
    private val softwareCodecsOnly: Boolean = false,
) : Closeable {
    /**
     * Decoder, canvas and encoder stay null until init creates them and again after close, so
     * methods that need them fail through checkNotNull once closed.
     */
    private var decoder: MediaCodec? = null
    private var canvas: CarPlayCanvas? = null
    private var encoder: CarPlaySurfaceEncoder? = null
    /**
     * Count of units queued so far, which offer turns into presentation times.
     */
    private var inputIndex = 0L
    /**
     * Set by hideNotice so that the next pump redraws even when the cadence does not call for a
     * frame.
     */
    private var redrawNotice = false
    /**
     * Becomes true on the first rendered decoder output; a notice redraw waits for it so nothing
     * is drawn before a picture exists.
     */
    private var hasDecodedFrame = false
    private val decoded = MediaCodec.BufferInfo()
    private val cadence = CarPlayFrameCadence(outputFps)
    val picture: CarPlayPicture

    init {
        try {
            // The encoder is built first because it fixes the actual picture, which may differ
            // from requested, and it owns the surface the canvas draws on; the decoder comes last
            // and renders into the canvas input.
            val surfaceEncoder = CarPlaySurfaceEncoder(requested, outputFps, softwareCodecsOnly)
            encoder = surfaceEncoder
            picture = surfaceEncoder.picture
            val renderer = CarPlayCanvas(picture, surfaceEncoder.surface)
            canvas = renderer
            val format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, source.width, source.height,
            ).apply {
                // The source SPS and PPS are passed as codec-specific data with start codes, so
                // the decoder is configured with the stream parameters before the first access
                // unit.
                setByteBuffer("csd-0", ByteBuffer.wrap(AvcNalUnits.annexB(listOf(source.sps))))
                setByteBuffer("csd-1", ByteBuffer.wrap(AvcNalUnits.annexB(listOf(source.pps))))
                // Input buffers are at least 2 MiB; offer throws if an access unit still does not
                // fit.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2 * 1024 * 1024)
            }
            decoder = startDecoder(format, renderer.input)
        } catch (e: Exception) {
            // Releases whichever stages were created before the failure; close skips the null
            // ones.
            close()
            throw e
        }
    }

    val decoderName: String get() = checkNotNull(decoder).name

    fun showNotice(message: String, path: String): NoticeTargets =
        checkNotNull(canvas).showNotice(message, path)

    fun hideNotice() {
        checkNotNull(canvas).hideNotice()
        redrawNotice = true
    }

    /**
     * Picks a decoder in three tiers. With softwareCodecsOnly it takes the first software-only AVC
     * decoder that configures and starts. Otherwise it tries a hardware decoder that advertises
     * low latency and accepts the format. Failing that, it falls back to the platform default AVC
     * decoder, whose errors propagate.
     */
    private fun startDecoder(format: MediaFormat, surface: Surface): MediaCodec {
        val codecs = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        if (softwareCodecsOnly) {
            var lastError: Exception? = null
            for (info in codecs) {
                if (info.isEncoder || info.isAlias || !info.isSoftwareOnly) continue
                if (info.supportedTypes.none { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) }
                ) continue
                var candidate: MediaCodec? = null
                try {
                    candidate = MediaCodec.createByCodecName(info.name)
                    candidate.configure(format, surface, null, 0)
                    candidate.start()
                    return candidate
                } catch (e: Exception) {
                    // A failed candidate is released and the loop tries the next one; the last
                    // error becomes the cause of the final IOException.
                    releaseCodec(candidate)
                    lastError = e
                }
            }
            throw IOException("No usable software AVC decoder for Honor Auto", lastError)
        }
        val lowLatencyCodec = codecs.firstOrNull { info ->
            !info.isEncoder && !info.isAlias && info.isHardwareAccelerated &&
                info.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) } &&
                info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).let { caps ->
                    caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency) &&
                        caps.isFormatSupported(format)
                }
        }
        if (lowLatencyCodec != null) {
            var candidate: MediaCodec? = null
            try {
                candidate = MediaCodec.createByCodecName(lowLatencyCodec.name)
                // The low-latency key is set on the shared format only for this attempt and
                // removed on failure, so the default decoder below is configured without it.
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                candidate.configure(format, surface, null, 0)
                candidate.start()
                return candidate
            } catch (e: Exception) {
                releaseCodec(candidate)
                format.removeKey(MediaFormat.KEY_LOW_LATENCY)
            }
        }
        val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        decoder = codec
        codec.configure(format, surface, null, 0)
        codec.start()
        return codec
    }

    /**
     * Queues one access unit without waiting and returns false when no input buffer is free, so
     * the caller keeps the frame and retries after pump. Timestamps are microseconds from a
     * running counter: at 30 fps the third unit (index 2) gets 2 * 1_000_000 / 30 = 66_666. A
     * sourceFps of zero throws ArithmeticException.
     */
    fun offer(frame: NativeFrame): Boolean {
        val codec = checkNotNull(decoder)
        val index = codec.dequeueInputBuffer(0)
        if (index < 0) return false
        val input = checkNotNull(codec.getInputBuffer(index))
        input.clear()
        if (frame.accessUnit.size > input.remaining()) {
            throw IOException("Source AVC unit exceeds decoder buffer")
        }
        input.put(frame.accessUnit)
        codec.queueInputBuffer(
            index, 0, frame.accessUnit.size, inputIndex++ * 1_000_000 / sourceFps, 0,
        )
        return true
    }

    /**
     * Drains the encoder once before decoding so output from earlier draws is not held back, and
     * again after a possible draw to collect what that draw produced.
     */
    fun pump(): List<NativeFrame> {
        val frames = mutableListOf<NativeFrame>()
        checkNotNull(encoder).drain(frames)
        val codec = checkNotNull(decoder)
        // Polls at most three decoder outputs per call without waiting; the loop stops early when
        // none is ready, while format changes and other status codes each use up an attempt.
        for (attempt in 1..3) {
            val index = codec.dequeueOutputBuffer(decoded, 0)
            when {
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> Unit
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> break
                index < 0 -> Unit
                else -> {
                    // Buffers with no data are released without rendering and do not count as
                    // decoded frames.
                    val render = decoded.size > 0
                    codec.releaseOutputBuffer(index, render)
                    if (render) {
                        // The canvas latches the frame only after releaseOutputBuffer with render
                        // true has sent it to the surface.
                        checkNotNull(canvas).latchDecodedFrame()
                        hasDecodedFrame = true
                        cadence.decoded(System.nanoTime())
                    }
                }
            }
        }
        val now = System.nanoTime()
        // Draws when the cadence says a frame is due at outputFps, or when a hidden notice must be
        // cleared and a picture exists to draw.
        if (cadence.shouldDraw(now) || (redrawNotice && hasDecodedFrame)) {
            checkNotNull(canvas).draw(now)
            redrawNotice = false
        }
        checkNotNull(encoder).drain(frames)
        return frames
    }

    /**
     * Releases the decoder before the canvas and the canvas before the encoder, so each producer
     * goes ahead of the surface it writes into; every stage is nulled after release.
     */
    override fun close() {
        releaseCodec(decoder)
        decoder = null
        canvas?.close()
        canvas = null
        encoder?.close()
        encoder = null
    }

    private companion object {
        const val AVC = MediaFormat.MIMETYPE_VIDEO_AVC
    }
}
