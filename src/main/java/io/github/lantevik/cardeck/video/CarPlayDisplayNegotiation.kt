/*
 * Chooses which display announcement a video source uses: a cached one, or the fresh one from an
 * info reply. The info handler calls resolve, or end on teardown, to release a one-shot latch that
 * forSource may be waiting on. resolved is volatile so the waiting thread sees the value.
 * forSource waits only once per beginInfoRequest, only when there is no cache, and for at most
 * maxWaitMs.
 */
package io.github.lantevik.cardeck.video

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class CarPlayDisplayNegotiation(private val cached: DisplayAnnouncement?) {
    @Volatile private var resolved: Pair<DisplayAnnouncement?, String>? = null
    private val ready = CountDownLatch(1)
    private val pendingInfo = AtomicBoolean(false)

    fun beginInfoRequest() {
        pendingInfo.set(true)
    }

    fun forSource(maxWaitMs: Long = 1200): Pair<DisplayAnnouncement?, String> {
        // compareAndSet consumes the pending flag, so a second call does not wait and gets
        // whatever selection holds at that moment.
        if (cached == null && maxWaitMs > 0 && pendingInfo.compareAndSet(true, false)) {
            try {
                ready.await(maxWaitMs, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                // The interrupt flag is restored, and the method falls through to the current
                // selection.
                Thread.currentThread().interrupt()
            }
        }
        return selection()
    }

    fun resolve(announced: DisplayAnnouncement?) {
        // The cached screen is only kept when nothing was announced or the announced uuid matches it
        val selectedCache = cached?.takeIf { cache ->
            announced == null || (announced.uuid != null && announced.uuid == cache.uuid)
        }
        // Announced geometry wins; otherwise a matching cache; otherwise null, so the source falls
        // back to its own stream dimensions.
        resolved = when {
            announced?.geometry != null -> announced to "info"
            selectedCache != null -> selectedCache to "cached"
            else -> null to "source-sps"
        }
        ready.countDown()
    }

    fun end() {
        ready.countDown()
    }

    /**
     * Before resolve runs, a cache is reported as "cached-before-info", and with no cache the
     * result is "info-not-ready".
     */
    fun selection(): Pair<DisplayAnnouncement?, String> = resolved
        ?: if (cached != null) cached to "cached-before-info" else null to "info-not-ready"

    fun resolution(sourceWidth: Int = 0, sourceHeight: Int = 0): CarPlayResolution {
        val (screen, origin) = selection()
        return CarPlayResolution(
            display = screen?.geometry,
            cached = origin.startsWith("cached"),
            unavailable = if (origin == "info-not-ready") "等待车机上报" else "车机未提供",
            sourceWidth = sourceWidth,
            sourceHeight = sourceHeight
        )
    }
}
