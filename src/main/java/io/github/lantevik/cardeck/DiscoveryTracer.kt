/*
 * Forwards each discovery message to the attempt's trace.
 */
package io.github.lantevik.cardeck

internal class DiscoveryTracer(
    attempt: CarPlayOutput.Attempt,
) : (String) -> Unit by attempt::trace
