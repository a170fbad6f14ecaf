/*
 * Returns the attempt's current target device, or null, reading it fresh on every call.
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.bt.TargetDevicePrefs

internal class TargetLookup(private val attempt: CarPlayOutput.Attempt) : () -> TargetDevicePrefs.Target? {
    override fun invoke(): TargetDevicePrefs.Target? = attempt.target
}
