/*
 * Runs named fire-and-forget tasks on a shared, unbounded cached pool. Any Throwable from a task
 * is logged, so it never reaches the pool or the caller.
 */
package io.github.lantevik.cardeck.util

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

// Minimal background-thread helper backed by a cached pool of daemon threads.
// Failures of a task are logged instead of propagated.
object Bg {
    private val counter = AtomicInteger(0)
    /**
     * The cached pool creates threads on demand and reuses idle ones; daemon threads do not keep
     * the JVM alive.
     */
    val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "app-bg-${counter.incrementAndGet()}").apply { isDaemon = true }
    }

    fun run(name: String, block: () -> Unit) {
        pool.execute {
            // The rename stays on the pooled thread after the task, until a later task renames it
            // again.
            Thread.currentThread().name = "app-bg-$name"
            try {
                block()
            } catch (t: Throwable) {
                Log.w("Bg", "bg task '$name' failed", t)
            }
        }
    }
}
