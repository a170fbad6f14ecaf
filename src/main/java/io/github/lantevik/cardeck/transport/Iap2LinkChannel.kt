/*
 * Runs an Iap2LinkEngine over a DuplexStream for the phone's iAP2 sender session. The engine
 * answers as the responder: it sends the link marker and waits for the car's synchronization. A
 * reader thread feeds it the stream's bytes and a timer thread runs advanceTime at
 * nextDeadlineMillis; every engine touch happens under one lock and ends by writing takeOutput to
 * the stream, in order. Control payloads go through Iap2Csm.Parser into a queue of frames that
 * receive hands out; send frames a message and queues it on the control session. The link ending,
 * the engine dying or close() closes the stream, which wakes every waiter; awaitReady reports an
 * end before the link came up as ClosedBeforeReady.
 */
package io.github.lantevik.cardeck.transport

import io.github.lantevik.cardeck.airplay.NowMillis
import io.github.lantevik.cardeck.iap2.Iap2Csm
import io.github.lantevik.cardeck.iap2.Iap2LinkEngine
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class Iap2LinkChannel(
    private val stream: DuplexStream,
    private val name: String,
    private val log: (String) -> Unit,
) : Closeable {
    /** The stream ended elapsedMs after the channel opened, before the link was up. */
    class ClosedBeforeReady(val elapsedMs: Long) : IOException("iAP2 link closed before ready after ${elapsedMs}ms")

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val writeLock = Any()
    private val engine = Iap2LinkEngine(respectPeerWindow = true)
    private val parser = Iap2Csm.Parser()
    private val frames = ArrayDeque<Iap2Csm.Frame>()
    private val openedAt = System.nanoTime()
    private var closedAt: Long? = null
    private var wasReady = false

    init {
        lock.withLock { engine.startResponder(NowMillis()) }
        flush()
        Thread(::readLoop, "$name-rx").apply { isDaemon = true; start() }
        Thread(::timerLoop, "$name-timer").apply { isDaemon = true; start() }
    }

    /** Set once the final fragment of a 0x5702 request went on the wire. */
    internal val legacyHotspotRequestFramed: Boolean get() = lock.withLock { engine.legacyHotspotRequestFramed }

    /** The greeting message (0x4E09..0x4E0D) that ran out of retries ahead of a queued 0x5702. */
    internal val hotspotBlockedByGreeting: Int? get() = lock.withLock { engine.hotspotBlockedByGreeting }

    /**
     * Blocks until the link is up. Throws ClosedBeforeReady when the stream ends first and an
     * IOException when timeoutMillis passes.
     */
    fun awaitReady(timeoutMillis: Long) {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        lock.withLock {
            while (!wasReady) {
                closedAt?.let { throw ClosedBeforeReady(TimeUnit.NANOSECONDS.toMillis(it - openedAt)) }
                val left = deadline - System.nanoTime()
                if (left <= 0) throw IOException("$name: iAP2 link not ready after ${timeoutMillis}ms")
                changed.awaitNanos(left)
            }
            if (closedAt != null) throw IOException("$name: channel closed")
        }
    }

    /**
     * Frames body as messageId and queues it on the control session, split to the car's frame
     * limit. False when the link is dead or closed.
     */
    fun send(messageId: Int, body: ByteArray = ByteArray(0)): Boolean {
        val message = Iap2Csm.encode(messageId, body)
        val sent = lock.withLock {
            if (closedAt != null) return false
            // The link's frame limit less its header and payload checksum.
            val limit = ((engine.peerSynchronization?.maxLength ?: 65_535) - Iap2LinkEngine.HEADER_BYTES - 1).coerceAtLeast(1)
            val chunks = message.indices.step(limit).map { message.copyOfRange(it, minOf(it + limit, message.size)) }
            chunks.withIndex().all { (index, chunk) ->
                engine.sendControl(chunk, NowMillis(), messageId = messageId, endsMessage = index == chunks.lastIndex)
            }.also { afterTouch() }
        }
        flush()
        return sent
    }

    /**
     * The next control message from the car, or null when timeoutMillis passes first. Throws
     * IOException once the channel is closed and every received message has been taken.
     */
    fun receive(timeoutMillis: Long): Iap2Csm.Frame? {
        var left = TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        lock.withLock {
            while (frames.isEmpty()) {
                if (closedAt != null) throw IOException("$name: channel closed")
                if (left <= 0) return null
                left = changed.awaitNanos(left)
            }
            return frames.removeFirst()
        }
    }

    /** Idempotent and callable from any thread; closing the stream unblocks the reader. */
    override fun close() {
        lock.withLock {
            if (closedAt != null) return
            closedAt = System.nanoTime()
            changed.signalAll()
        }
        runCatching { stream.close() }
    }

    private fun readLoop() {
        val buffer = ByteArray(4096)
        try {
            while (true) {
                val count = stream.read(buffer)
                if (count < 0) break
                lock.withLock {
                    engine.feed(buffer.copyOf(count), NowMillis())
                    afterTouch()
                }
                flush()
            }
        } catch (e: IOException) {
            lock.withLock { if (closedAt == null) log("IAP2_LINK $name read failed: ${e.message}") }
        }
        lock.withLock {
            engine.feedEof()
            afterTouch()
        }
        close()
    }

    private fun timerLoop() {
        while (true) {
            lock.withLock {
                while (true) {
                    if (closedAt != null || engine.isDead) return
                    val deadline = engine.nextDeadlineMillis()
                    if (deadline != null && deadline <= NowMillis()) break
                    if (deadline == null) changed.await() else changed.await(deadline - NowMillis(), TimeUnit.MILLISECONDS)
                }
                engine.advanceTime(NowMillis())
                afterTouch()
            }
            flush()
        }
    }

    // Under the lock: turns the engine's events into frames, notes the link coming up and wakes
    // every waiter (the timer too, as a send or a frame may have armed a new deadline).
    private fun afterTouch() {
        while (true) {
            when (val event = engine.pollEvent() ?: break) {
                is Iap2LinkEngine.Event.Control -> frames.addAll(parser.offer(event.bytes))
                is Iap2LinkEngine.Event.Dead -> {
                    log("IAP2_LINK $name ended: ${event.reason ?: "EOF"}")
                    close()
                }
            }
        }
        if (!wasReady && engine.state == Iap2LinkEngine.State.NORMAL) {
            wasReady = true
            log("IAP2_LINK $name ready")
        }
        changed.signalAll()
    }

    // Writes whatever the engine produced; the write lock keeps takes and writes in one order.
    private fun flush() {
        synchronized(writeLock) {
            val out = lock.withLock { engine.takeOutput() }
            if (out.isEmpty()) return
            try {
                stream.write(out)
            } catch (e: IOException) {
                log("IAP2_LINK $name write failed: ${e.message}")
                close()
            }
        }
    }
}
