/*
 * Forwards each text line to the attempt's trace, as a function object.
 */
package io.github.lantevik.cardeck

internal class TraceLine(private val attempt: CarPlayOutput.Attempt) : (String) -> Unit {
    override fun invoke(line: String) = attempt.trace(line)
}
