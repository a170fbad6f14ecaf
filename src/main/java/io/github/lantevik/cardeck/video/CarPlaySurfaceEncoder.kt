/*
 * Wraps an H.264 MediaCodec encoder that takes its input through a Surface. Construction picks and
 * starts a codec, possibly at a smaller size than requested, and exposes the resulting picture and
 * surface. The caller then draws into the surface, calls drain repeatedly to collect encoded
 * frames, calls finishInput to signal end of stream, and finally calls close. The codec, its
 * surface and the EncodedAvc parser are state shared by these calls; after close, surface, drain
 * and finishInput fail their requireNotNull checks. releaseCodec, at the end of the file, stops and
 * releases a codec for this class and CarPlayTranscoder.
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

internal class CarPlaySurfaceEncoder(
    requested: CarPlayPicture,
    private val outputFps: Int,
    private val softwareOnly: Boolean = false,
) : Closeable {
    private var encoder: MediaCodec? = null
    private var encoderInput: Surface? = null

    val picture: CarPlayPicture

    /**
     * This block must stay above the avc property: initializers run in declaration order, and avc
     * reads picture.
     */
    init {
        picture = configureEncoder(requested)
    }

    private val avc = EncodedAvc(picture.canvasWidth, picture.canvasHeight)
    private val encoded = MediaCodec.BufferInfo()
    val surface: Surface get() = requireNotNull(encoderInput)

    fun finishInput() = requireNotNull(encoder).signalEndOfInputStream()

    private fun configureEncoder(requested: CarPlayPicture): CarPlayPicture {
        // Candidates are AVC encoders that accept Surface input, with hardware-accelerated ones
        // first; when softwareOnly is set, only software-only codecs qualify.
        val candidates = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { info ->
                info.isEncoder && (!softwareOnly || info.isSoftwareOnly) &&
                    info.supportedTypes.any { it.equals(AVC, ignoreCase = true) }
            }
            .sortedByDescending { it.isHardwareAccelerated }
            .mapNotNull { info ->
                runCatching { info.getCapabilitiesForType(AVC) }.getOrNull()
                    ?.takeIf {
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface in
                            it.colorFormats
                    }?.let { info.name to it.videoCapabilities }
            }
        val tried = mutableSetOf<Triple<String, Int, Int>>()
        var failure: Exception? = null
        // Each size cap is tried in turn against every candidate. The 4096 pass uses the requested
        // size unchanged; smaller passes fit the request into the cap, oriented like the request,
        // and round down to the codec's alignment, so 1918 with alignment 16 becomes 1904.
        for ((maxWidth, maxHeight) in listOf(4096 to 4096, 1920 to 1080, 1280 to 720)) {
            val portrait = requested.canvasHeight > requested.canvasWidth
            val target = VideoRect(
                0, 0,
                if (portrait) maxHeight else maxWidth,
                if (portrait) maxWidth else maxHeight,
            ).fit(requested.canvasWidth, requested.canvasHeight)
            for ((name, capabilities) in candidates) {
                val atCap = maxWidth == 4096
                val width = if (atCap) requested.canvasWidth
                    else (minOf(target.width, requested.canvasWidth) /
                        capabilities.widthAlignment) * capabilities.widthAlignment
                val height = if (atCap) requested.canvasHeight
                    else (minOf(target.height, requested.canvasHeight) /
                        capabilities.heightAlignment) * capabilities.heightAlignment
                // The tried set skips a codec and size pair already attempted in an earlier pass.
                if (width !in 16..4096 || height !in 16..4096 ||
                    !tried.add(Triple(name, width, height))
                ) continue
                if (!capabilities.areSizeAndRateSupported(width, height, outputFps.toDouble())) {
                    continue
                }
                try {
                    MediaCodec.createByCodecName(name).also { encoder = it }.apply {
                        configure(encoderFormat(width, height), null, null,
                            MediaCodec.CONFIGURE_FLAG_ENCODE)
                        encoderInput = createInputSurface()
                        start()
                    }
                    return requested.resizeCanvas(width, height)
                } catch (error: Exception) {
                    // A failed codec is released and forgotten, and the last error becomes the
                    // cause of the final IOException.
                    failure = error
                    releaseCodec(encoder)
                    encoder = null
                    encoderInput?.release()
                    encoderInput = null
                }
            }
        }
        throw IOException(
            "No usable AVC surface encoder for ${requested.canvasWidth}x" +
                "${requested.canvasHeight}@$outputFps",
            failure,
        )
    }

    private fun encoderFormat(width: Int, height: Int): MediaFormat {
        return MediaFormat.createVideoFormat(AVC, width, height).apply {
            setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
            setInteger(MediaFormat.KEY_FRAME_RATE, outputFps)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
            // The bit rate is a tenth of the pixels per second, clamped: 1280x720 at 30 fps gives
            // 2,764,800, while 1920x1080 at 60 gives 12,441,600, which is cut to 12,000,000. The
            // Long product avoids Int overflow.
            setInteger(
                MediaFormat.KEY_BIT_RATE,
                (width.toLong() * height * outputFps / 10)
                    .coerceIn(800_000, 12_000_000).toInt(),
            )
        }
    }

    fun drain(frames: MutableList<NativeFrame>) {
        val codec = requireNotNull(encoder)
        // Handles at most six output events per call without waiting; an empty queue ends the call
        // early.
        repeat(6) {
            when (val index = codec.dequeueOutputBuffer(encoded, 0)) {
                MediaCodec.INFO_TRY_AGAIN_LATER -> return
                // Parameter sets from the new output format are fed to avc as codec-config data.
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> codec.outputFormat
                    .let { format ->
                        listOf("csd-0", "csd-1").forEach { key ->
                            format.takeIf { it.containsKey(key) }?.getByteBuffer(key)
                                ?.let { avc.read(bytes(it), true) }
                        }
                    }
                else -> if (index >= 0) try {
                    // return@repeat only skips to the next attempt, and the finally block still
                    // releases the buffer.
                    if (encoded.size <= 0) return@repeat
                    if (encoded.flags and MediaCodec.BUFFER_FLAG_PARTIAL_FRAME != 0) {
                        throw IOException("Incomplete encoder access unit")
                    }
                    // duplicate lets position and limit be set without changing the codec's own
                    // buffer.
                    val buffer = requireNotNull(codec.getOutputBuffer(index)).duplicate()
                    buffer.position(encoded.offset)
                    buffer.limit(encoded.offset + encoded.size)
                    avc.read(bytes(buffer),
                        encoded.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0)
                        ?.let { frames += it }
                } finally {
                    codec.releaseOutputBuffer(index, false)
                }
            }
        }
    }

    override fun close() {
        releaseCodec(encoder)
        encoder = null
        encoderInput?.release()
        encoderInput = null
    }

    private companion object {
        const val AVC = MediaFormat.MIMETYPE_VIDEO_AVC

        fun bytes(buffer: ByteBuffer) = ByteArray(buffer.remaining()).also(buffer::get)
    }
}

// Stops and then releases a codec, ignoring a failure in either step; null is a no-op.
internal fun releaseCodec(codec: MediaCodec?) {
    if (codec == null) return
    runCatching { codec.stop() }
    runCatching { codec.release() }
}
