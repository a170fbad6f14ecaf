/*
 * Reads a feedback map's "streams" list and tracks the reported sampleTime of the entry for this
 * stream. An entry matches by connection ID, or else as the only entry of the stream's type when
 * it carries no ID. Type, audioType, sr and an input flag reject the entry only when present and
 * contradicting the stream. advancing latches true the first time a sample exceeds the previous
 * one and never clears.
 */
package io.github.lantevik.cardeck.audio

/** Only a later native sample position proves that the car is consuming this stream. */
internal class CarPlayAudioClock(private val stream: CarPlayAudioStream) {
    @Volatile var lastSample: Double? = null; private set
    @Volatile var advancing = false; private set

    fun observe(feedback: Map<*, *>?) {
        val streams = (feedback?.get("streams") as? List<*>)?.filterIsInstance<Map<*, *>>() ?: return
        val status = streams.firstOrNull {
            (it["streamConnectionID"] as? Number)?.toLong() == stream.id
        } ?: streams.singleOrNull {
            // Fall back to the only stream of this type, provided it reports no connection ID.
            (it["type"] as? Number)?.toLong() == stream.format.type
        }?.takeIf { it["streamConnectionID"] == null } ?: return
        if ((status["type"] as? Number)?.toLong()?.let { it != stream.format.type } == true) return
        if ((status["audioType"] as? String)?.let { it != stream.format.usage } == true) return
        if (status["input"] == true) return
        if ((status["sr"] as? Number)?.toInt()?.let { it != stream.format.rate } == true) return

        val sample = (status["sampleTime"] as? Number)?.toDouble()
            ?.takeIf { it.isFinite() && it >= 0 } ?: return
        val previous = lastSample
        lastSample = sample
        if (previous != null && sample > previous) advancing = true
    }
}
