/*
 * Forwards each inbound session message to the attempt's trace.
 */
package io.github.lantevik.cardeck

internal class InboundSessionTracer(
    attempt: CarPlayOutput.Attempt,
) : (String) -> Unit by attempt::trace
