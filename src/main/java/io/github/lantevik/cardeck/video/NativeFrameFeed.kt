/*
 * Passes native frames from a producer (offer) to a consumer (take) under one lock. history keeps
 * the current group of pictures, starting at the last key frame and bounded by maxFrames and
 * maxBytes, so a consumer can restart at a key frame without waiting for the encoder. pending is
 * the queue that take drains while sending is true. A format change or an overflow empties these
 * queues and resyncs: pending waits for a key frame, and the next delivery carries configuration.
 * start must come before frames flow, and stop wakes any blocked take.
 */
package io.github.lantevik.cardeck.video

import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class NativeFrameFeed(
    private val maxFrames: Int = 90,
    private val maxBytes: Int = 8 * 1024 * 1024,
) {
    private val lock = ReentrantLock()
    private val ready = lock.newCondition()
    private val history = ArrayDeque<NativeFrame>()
    private val pending = ArrayDeque<NativeFrame>()
    private var historyBytes = 0
    private var pendingBytes = 0
    private var format: NativeFrame? = null
    private var sending = false
    private var waitForKey = true
    private var sendConfig = true
    private var configOnNextKey = false
    private var lastFrameNanos: Long? = null
    private var lastKeyNanos: Long? = null
    private var historyGap = "startup"

    fun offer(frame: NativeFrame) = lock.withLock {
        lastFrameNanos = System.nanoTime()
        if (format?.sameFormat(frame) != true) {
            // historyGap tells requestScreenKey's report why no cached history exists.
            historyGap = if (format == null) "no_initial_idr" else "format_changed"
            lastKeyNanos = null
            format = frame
            clearHistory()
            resync()
        }
        if (frame.key) {
            lastKeyNanos = lastFrameNanos
            clearHistory()
        }
        val size = frame.accessUnit.size
        // For example, the 91st frame of a group with the default limit empties history, and later
        // non-key frames are then left out of it until the next key frame.
        if (history.size >= maxFrames || size > maxBytes - historyBytes) {
            historyGap = if (history.size >= maxFrames) "frame_limit" else "byte_limit"
            clearHistory()
        }
        if (size <= maxBytes && (frame.key || history.isNotEmpty())) {
            history += frame
            historyBytes += size
        }
        if (sending) {
            // An overflowing queue is dropped rather than blocking the producer, and delivery
            // restarts at the next key frame.
            if (pending.size >= maxFrames || size > maxBytes - pendingBytes) resync()
            // A frame larger than maxBytes is never queued, even when it is a key frame.
            if (size <= maxBytes && (!waitForKey || frame.key)) {
                waitForKey = false
                pending += frame
                pendingBytes += size
                ready.signal()
            }
        }
    }

    fun hasCachedKeyFrame(): Boolean = lock.withLock { history.isNotEmpty() }
    fun hasQueuedFrame(): Boolean = lock.withLock { pending.isNotEmpty() }

    fun start(): Boolean = lock.withLock {
        sending = true
        restartFromHistory()
        pending.isNotEmpty()
    }

    fun requestKey(): String = lock.withLock {
        // Replays the cached group. When history is empty, this leaves pending empty and waiting
        // for the next IDR.
        if (sending) restartFromHistory()
        when {
            !sending -> "sender_not_started"
            history.isEmpty() -> "await_native_idr"
            else -> "cached_gop"
        }
    }

    fun requestScreenKey(): String = lock.withLock {
        val action = when {
            !sending -> "sender_not_started"
            history.isNotEmpty() -> {
                restartFromHistory()
                "cached_gop"
            }
            else -> {
                // Makes the next delivered key frame carry configuration even though sendConfig is
                // already false.
                configOnNextKey = true
                "await_native_idr"
            }
        }
        val now = System.nanoTime()
        "$action history=${if (history.isNotEmpty()) "complete" else historyGap} pending=${pending.size} " +
            "continuous=${sending && !waitForKey} sourceSize=${format?.let { "${it.width}x${it.height}" } ?: "unknown"} " +
            "sourceAgeMs=${ageMillis(now, lastFrameNanos)} idrAgeMs=${ageMillis(now, lastKeyNanos)}"
    }

    /**
     * Returns -1 for an event that has never happened.
     */
    private fun ageMillis(now: Long, at: Long?): Long = at?.let { TimeUnit.NANOSECONDS.toMillis(now - it) } ?: -1L

    fun stop() = lock.withLock {
        sending = false
        resync()
        ready.signalAll()
    }

    @Throws(InterruptedException::class)
    fun take(timeoutMillis: Long): Delivery? = lock.withLock {
        var remaining = TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        // awaitNanos returns the time left. The loop ends on a new frame, on timeout, or on stop,
        // which empties pending, so take then returns null.
        while (sending && pending.isEmpty() && remaining > 0L) remaining = ready.awaitNanos(remaining)
        val frame = pending.pollFirst() ?: return null
        pendingBytes -= frame.accessUnit.size
        // The first delivery after any resync always carries configuration.
        val delivery = Delivery(frame, sendConfig || (frame.key && configOnNextKey))
        sendConfig = false
        if (frame.key) configOnNextKey = false
        delivery
    }

    private fun restartFromHistory() {
        resync()
        pending += history
        // pending was just cleared, so its byte count equals historyBytes.
        pendingBytes = historyBytes
        waitForKey = pending.isEmpty()
        if (!waitForKey) ready.signal()
    }

    private fun clearHistory() {
        history.clear()
        historyBytes = 0
    }

    private fun resync() {
        pending.clear()
        pendingBytes = 0
        waitForKey = true
        sendConfig = true
        configOnNextKey = false
    }

    internal data class Delivery(val frame: NativeFrame, val sendConfig: Boolean) {
        /**
         * True when there is no previous frame, when the format differs, or when transcoding and
         * the delivery carries configuration.
         */
        fun needsVideoSetup(previous: NativeFrame?, transcoding: Boolean): Boolean =
            previous?.sameFormat(frame) != true || (transcoding && sendConfig)
    }
}
