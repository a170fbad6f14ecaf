/*
 * Moves the shared fallback index to the next port of the profile, wrapping around.
 */
package io.github.lantevik.cardeck

import kotlin.jvm.internal.Ref

internal class AirPlayFallbackAdvancer(
    private val fallbackIndex: Ref.IntRef,
    private val attempt: CarPlayOutput.Attempt,
) : () -> Unit {
    override fun invoke() {
        // With 3 ports, index 2 becomes 0. An empty port list makes the modulo throw
        // ArithmeticException.
        fallbackIndex.element = (fallbackIndex.element + 1) %
            attempt.profile.ports.size
    }
}
