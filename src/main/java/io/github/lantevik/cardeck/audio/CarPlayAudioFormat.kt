/*
 * Turns a peer's reported audio capabilities into a ranked list of formats this code can send.
 * candidates reads the "audioFormats" and "audioLatencies" lists, keeps entries whose type and
 * usage are accepted, and expands each entry's bit mask into one format per matching bit and rate
 * pair with the matching latency attached. The result is deduplicated and sorted, best first. Each
 * format also gives its samples per packet and a key built from type, usage and bit.
 */
package io.github.lantevik.cardeck.audio

internal data class CarPlayAudioFormat(
    val type: Long,
    val usage: String,
    val bit: Long,
    val rate: Int,
    val aac: Boolean,
    val latencyMs: Long,
) {
    /**
     * Samples per packet; CarPlayAudioPackets advances its timestamp by this for every data
     * packet.
     */
    val samples get() = if (aac) 1024 else 352
    val preferenceKey get() = "$type/$usage/$bit"

    companion object {
        /**
         * A null or malformed map gives an empty list; entries missing type, usage or mask are
         * skipped, not fatal.
         */
        fun candidates(info: Map<*, *>?): List<CarPlayAudioFormat> {
            val formats = (info?.get("audioFormats") as? List<*>)
                ?.filterIsInstance<Map<*, *>>()
                .orEmpty()
            val latencies = (info?.get("audioLatencies") as? List<*>)
                ?.filterIsInstance<Map<*, *>>()
                .orEmpty()
            return buildList {
                for (format in formats) {
                    val type = (format["type"] as? Number)?.toLong() ?: continue
                    val usage = format["audioType"] as? String ?: continue
                    if (usage !in listOf("media", "compatibility", "default")) continue
                    if (type !in listOf(100L, 102L)) continue
                    val bits = (format["audioOutputFormats"] as? Number)?.toLong() ?: continue
                    // Latency must match both type and usage; the first match wins.
                    val latency = latencies.firstOrNull {
                        (it["type"] as? Number)?.toLong() == type && it["audioType"] == usage
                    }
                    // Reported latency in ms, clamped; 250 ms when none is reported
                    val latencyMicros = (latency?.get("outputLatencyMicros") as? Number)?.toLong() ?: 0L
                    // For example, 20000 µs gives 20 ms and is raised to 32, while 5000000 µs is
                    // capped at 2000.
                    val latencyMs = latencyMicros.takeIf { it > 0L }?.let { (it / 1000L).coerceIn(32L, 2000L) } ?: 250L
                    for ((bit, rate) in listOf(
                        1 shl 23 to 48000,
                        1 shl 22 to 44100,
                        1 shl 15 to 48000,
                        1 shl 11 to 44100,
                    )) {
                        // The two highest bits in the table are treated as AAC.
                        val aac = bit >= 1 shl 22
                        if (bits and bit.toLong() == 0L) continue
                        // AAC is offered only for media, and non-AAC only for type 100, so type
                        // 102 with usage compatibility yields nothing.
                        if (aac && usage != "media") continue
                        if (!aac && type != 100L) continue
                        add(CarPlayAudioFormat(type, usage, bit.toLong(), rate, aac, latencyMs))
                    }
                }
            }.distinct().sortedWith(
                compareByDescending<CarPlayAudioFormat> { it.type == 102L }
                    .thenBy { listOf("media", "compatibility", "default").indexOf(it.usage) }
                    .thenByDescending { it.rate }
                    .thenBy { it.aac },
            )
        }
    }
}
