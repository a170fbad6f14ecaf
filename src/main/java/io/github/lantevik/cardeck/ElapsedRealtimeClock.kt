/*
 * Supplies the current time from SystemClock.elapsedRealtime as a reusable function object.
 */
package io.github.lantevik.cardeck

import android.os.SystemClock

internal object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
