/*
 * ready() reports whether the single-use fallback may run, timing the current connection within an
 * epoch; take() marks it used and throws IllegalStateException if called twice.
 */
package io.github.lantevik.cardeck.bt

/** One-shot guarded fallback, ready once the car has stayed connected long enough. */
class PairedCarFallback {
    var used = false
        private set

    private var classicEpoch: Long? = null
    private var connectedSince: Long? = null
    private var serviceMissing = false

    fun ready(
        now: Long,
        connected: Boolean,
        advertising: Boolean,
        epoch: Long,
    ): Boolean {
        // A new epoch clears the connection timer and the missing-service flag.
        if (classicEpoch != epoch) {
            classicEpoch = epoch
            connectedSince = null
            serviceMissing = false
        }
        // A disconnect restarts timing on the next connected call.
        if (!connected) connectedSince = null
        if (used || serviceMissing || !connected) return false
        val since = connectedSince ?: now.also { connectedSince = it }
        // The threshold is 15_000 while advertising, else 3_000, in now's units; e.g. a timer
        // started at now=1000 without advertising returns true from now=4000.
        return now - since >= if (advertising) 15_000 else 3_000
    }

    fun serviceMissing() {
        serviceMissing = true
    }

    fun take() {
        check(!used)
        used = true
    }
}
