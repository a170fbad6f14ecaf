/*
 * Logs the endpoint sources only when they differ from the last logged value, using a shared
 * holder.
 */
package io.github.lantevik.cardeck

import kotlin.jvm.internal.Ref

internal class CandidateSourcesLogger(
    private val previousSources: Ref.ObjectRef<String?>,
    private val attempt: CarPlayOutput.Attempt,
) : (String) -> Unit {
    override fun invoke(sources: String) {
        // Because previousSources starts as null, the first non-null sources string is always
        // logged.
        if (sources != previousSources.element) {
            attempt.logger.log("CARPLAY_ENDPOINT", sources)
            previousSources.element = sources
        }
    }
}
