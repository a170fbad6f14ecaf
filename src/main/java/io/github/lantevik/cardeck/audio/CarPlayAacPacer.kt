/*
 * Decouples bursty AAC output from steady delivery: a producer thread calls put, while one
 * consumer thread runs play, which waits for PREFILL frames and then sends one frame per period.
 * send gets each frame with a timestamp that advances by periodNs per frame. producerFailed makes
 * the consumer's next take throw that error.
 */
package io.github.lantevik.cardeck.audio

import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** AAC encoding can complete in bursts; frames are sent on at an even cadence. */
internal class CarPlayAacPacer(private val periodNs: Long) {
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val frames = ArrayDeque<CarPlayAudioBlock>()
    private var failure: Exception? = null
    var emptyDeadlines = 0L; private set

    val queuedFrames: Int
        get() = lock.withLock { frames.size }

    fun put(frame: CarPlayAudioBlock) {
        lock.withLock {
            while (frames.size >= CAPACITY) changed.await()
            frames.addLast(frame)
            changed.signalAll()
        }
    }

    fun producerFailed(error: Exception) { lock.withLock { failure = error; changed.signalAll() } }

    private fun take(prime: Boolean): CarPlayAudioBlock = lock.withLock {
        // Counts deadlines reached with nothing queued, that is, underruns after priming.
        if (!prime && frames.isEmpty()) emptyDeadlines++
        val minimum = if (prime) PREFILL else 1
        // Once a failure is set, take throws it even while frames are still queued.
        while (failure == null && frames.size < minimum) changed.await()
        failure?.let { throw it }
        frames.removeFirst().also { changed.signalAll() }
    }

    fun play(
        nanoTime: () -> Long = System::nanoTime,
        sleep: (Long) -> Unit = TimeUnit.NANOSECONDS::sleep,
        send: (CarPlayAudioBlock, Long) -> Unit,
    ) {
        var startTime = 0L
        // Restart timestamps after a gap longer than four periods, so a stall cannot bank
        // a burst of playback time.
        val phaseGap = periodNs * 4
        var nextSend = 0L
        var primed = false
        while (!Thread.currentThread().isInterrupted) {
            if (primed) {
                // Sleeps until the next grid time but never less than half a period after the
                // previous send; with a 20 ms period, queued catch-up frames go out 10 ms apart.
                val waitNs = maxOf(startTime, nextSend) - nanoTime()
                if (waitNs > 0) sleep(waitNs)
            }
            val frame = take(!primed)
            val now = nanoTime()
            if (!primed || now - startTime > phaseGap) startTime = now
            primed = true
            send(frame, startTime)
            startTime += periodNs
            // Keep the natural period, but leave at least half a period between sends.
            nextSend = nanoTime() + periodNs / 2
        }
    }

    private companion object { const val PREFILL = 4; const val CAPACITY = 8 }
}
