/*
 * Moves H.264 frames from a producer to a consumer. Frames go in through offer() to a native frame
 * feed. run() on its own thread takes them and, when a new video setup is needed, builds the
 * display geometry and, if the size differs, a transcoder. Pictures are then passed through or
 * transcoded and queued as Annex B data. pull() drains that queue, and stop() ends the loop and
 * wakes any waiting puller. The queue, its byte total and the key-frame flag are shared and only
 * touched under lock.
 */
package dev.carmode.carplusprobe

import io.github.lantevik.cardeck.video.AvcNalUnits
import io.github.lantevik.cardeck.video.CarPlayDisplay
import io.github.lantevik.cardeck.video.CarPlayPicture
import io.github.lantevik.cardeck.video.CarPlayTranscoder
import io.github.lantevik.cardeck.video.NativeFrame
import io.github.lantevik.cardeck.video.NativeFrameFeed
import io.github.lantevik.cardeck.video.VideoRect
import java.io.IOException
import java.util.ArrayDeque

class EasyConnVideo(private val honorSource: Boolean) {
    private val input = NativeFrameFeed(if (honorSource) 90 else 24, 6 * 1024 * 1024)
    private val pending = ArrayDeque<Picture>()
    private val lock = Object()
    @Volatile private var stopped = false
    /**
     * Sum of the sizes of the pictures in pending.
     */
    private var bytes = 0
    /**
     * Set after every clear, so the queue takes nothing until a key frame arrives.
     */
    private var needsKey = true

    /**
     * queuedAtNanos is the System.nanoTime() value at enqueue.
     */
    data class Picture(val bytes: ByteArray, val geometry: CarPlayPicture, val queuedAtNanos: Long)

    fun offer(au: ByteArray, sps: ByteArray, pps: ByteArray, w: Int, h: Int, key: Boolean) {
        if (!stopped) input.offer(NativeFrame(au, sps, pps, w, h, key))
    }

    /**
     * Blocks until stop() is called or setup fails. path gets one line describing each new setup.
     */
    fun run(format: EasyConnWire.Capture, sourceFps: () -> Int, path: (String) -> Unit) {
        var decoder: CarPlayTranscoder? = null
        var source: NativeFrame? = null
        var geometry: CarPlayPicture? = null
        val canvas = CarPlayDisplay.full(format.width, format.height, format.fps)
        val viewport = VideoRect(0, 0, format.displayWidth, format.displayHeight)
            .fit(format.width, format.height)
        input.start()
        try {
            while (!stopped) {
                // With a transcoder the wait is short, so its output is pumped often. Otherwise
                // the loop waits up to 250 ms.
                val delivery = input.take(if (decoder == null) 250L else 3L)
                if (delivery != null) {
                    val nativeFrame = delivery.frame
                    if (delivery.needsVideoSetup(source, decoder != null)) {
                        // A new setup drops queued pictures built for the old geometry and forces
                        // the next queued picture to be a key frame.
                        decoder?.close(); decoder = null; clear(); source = nativeFrame
                        geometry = CarPlayPicture(
                            nativeFrame.width, nativeFrame.height,
                            format.displayWidth, format.displayHeight,
                            viewport.fit(nativeFrame.width, nativeFrame.height),
                        )
                        // Frames that don't match the negotiated size go through a transcoder.
                        if (nativeFrame.width != format.width || nativeFrame.height != format.height) {
                            val resolution = CarPlayPicture.fitted(nativeFrame.width, nativeFrame.height, canvas)
                            val created = CarPlayTranscoder(
                                nativeFrame, resolution,
                                sourceFps().coerceIn(1, 60), format.fps, honorSource,
                            )
                            decoder = created
                            // A transcoder whose canvas misses the negotiated size ends run with
                            // an IOException, and finally closes it.
                            if (created.picture.canvasWidth != format.width || created.picture.canvasHeight != format.height)
                                throw IOException("手机编码器无法输出协商的亿连分辨率")
                        }
                        path("source=${nativeFrame.width}x${nativeFrame.height} output=${format.width}x${format.height} mode=${
                            if (decoder == null) "H264_passthrough" else {
                                val mode = if (honorSource) "software_transcode" else "transcode"
                                "$mode decoder=${decoder.decoderName}"
                            }
                        }")
                    }
                    // Throws if no setup has produced a geometry yet.
                    val activeGeometry = checkNotNull(geometry)
                    val active = decoder
                    if (active == null) enqueue(nativeFrame, activeGeometry)
                    else {
                        // A refused frame is retried every 2 ms, and the transcoder's output is
                        // queued between attempts.
                        while (!stopped && !active.offer(nativeFrame)) {
                            active.pump().forEach { enqueue(it, activeGeometry) }
                            Thread.sleep(2)
                        }
                    }
                }
                // Runs even when take timed out, so transcoded pictures keep flowing without new
                // input.
                geometry?.let { active -> decoder?.pump()?.forEach { enqueue(it, active) } }
            }
        } finally {
            decoder?.close()
            clear()
        }
    }

    private fun enqueue(frame: NativeFrame, geometry: CarPlayPicture) {
        synchronized(lock) {
            // Key frames carry SPS/PPS in Annex B form ahead of the access unit.
            val wire = if (frame.key)
                AvcNalUnits.annexB(listOf(frame.sps, frame.pps)) + frame.accessUnit
            else frame.accessUnit
            // Drop the backlog when it grows too long or too large; a new key frame is then required.
            if (
                (frame.key && pending.size >= 2) ||
                pending.size >= 18 ||
                bytes + wire.size > 6 * 1024 * 1024 ||
                wire.size > 4 * 1024 * 1024
            ) clear()
            // After a clear, needsKey drops non-key frames. For example, with 18 pictures pending,
            // a non-key frame clears the queue and is dropped, and so is each later one until a
            // key frame restarts the stream.
            if (stopped || wire.size > 4 * 1024 * 1024 || (needsKey && !frame.key)) return
            needsKey = false
            pending.addLast(Picture(wire, geometry, System.nanoTime()))
            bytes += wire.size
            lock.notifyAll()
        }
    }

    /**
     * Waits up to 80 ms only when the queue is empty and not stopped. Returns null on timeout or
     * stop.
     */
    fun pull(): Picture? = synchronized(lock) {
        if (!stopped && pending.isEmpty()) lock.wait(80)
        pending.pollFirst()?.also { bytes -= it.bytes.size }
    }

    private fun clear() {
        synchronized(lock) {
            // notifyAll wakes a pull() waiting on an empty queue.
            pending.clear(); bytes = 0; needsKey = true; lock.notifyAll()
        }
    }

    /**
     * The flag is set first, so offer() and enqueue() refuse frames before the queue is cleared.
     */
    fun stop() { stopped = true; input.stop(); clear() }
}
