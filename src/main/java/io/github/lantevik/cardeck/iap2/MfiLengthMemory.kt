/*
 * Remembers, for each receiver identity, which iAP2 request lengths succeeded, got no reply, or
 * were rejected. When a Context is given, the record lives in SharedPreferences; without one, it
 * lives in an in-process map. Every record call goes through update, which reads the current
 * entry, applies a transform and writes it back, all under one lock. orderAttempts then uses a
 * loaded entry to reorder a baseline list of lengths to try.
 */
package io.github.lantevik.cardeck.iap2

import android.content.Context
import android.content.SharedPreferences

/**
 * 按接收端型号记忆 iAP2 请求包长度。
 *
 * 三类状态：
 * - [Entry.succeeded]：成功的长度，最高优先级；
 * - [Entry.silent]：请求发送后没有回应的长度；
 * - [Entry.rejected]：被拒的长度，之后降权但不永久排除。
 */
object MfiLengthMemory {
    private const val FILE = "mfi_length_memory"
    private const val KEY_OK = "ok_"
    private const val KEY_SILENT = "silent_"
    private const val KEY_REJECTED = "rejected_"
    private val legacyDisconnectReceiver = Regex("\\b(?:diplay|audi|mib3)\\b", RegexOption.IGNORE_CASE)
    /**
     * Holds the last entry written for each key. load reads it only when there is no Context, and
     * the map also serves as the lock for update.
     */
    private val memory = HashMap<String, Entry>()

    data class Entry(
        val succeeded: Int? = null,
        val silent: Set<Int> = emptySet(),
        val rejected: Set<Int> = emptySet()
    ) {
        val isEmpty: Boolean get() = succeeded == null && silent.isEmpty() && rejected.isEmpty()
    }

    /** 标识含 diplay/audi/mib3 且不含 bmw 的接收端沿用旧的被拒记录键。 */
    fun usesLegacyDisconnectHistory(identity: String): Boolean =
        !identity.contains("bmw", ignoreCase = true) &&
            legacyDisconnectReceiver.containsMatchIn(identity)

    /**
     * Legacy receivers keep rejections under "rejected_", and all others under
     * "explicit_rejected_". Rejections stored under one prefix are never seen through the other.
     */
    private fun rejectionKey(identityText: String, key: String): String =
        (if (usesLegacyDisconnectHistory(identityText)) KEY_REJECTED else "explicit_rejected_") + key

    /**
     * For example, "Audi MIB3 (v2)" becomes "audi_mib3_v2". Text with no letters or digits becomes
     * "unknown".
     */
    fun receiverKey(identityText: String): String =
        identityText.lowercase()
            .replace(Regex("[^a-z0-9]+"), "_")
            .trim('_')
            .take(64)
            .ifBlank { "unknown" }

    fun load(context: Context?, identityText: String): Entry {
        val key = receiverKey(identityText)
        val p = prefs(context) ?: return synchronized(memory) { memory[key] ?: Entry() }
        return Entry(
            succeeded = p.getInt(KEY_OK + key, 0).takeIf { it > 0 },
            silent = readLengths(p.getString(KEY_SILENT + key, null)),
            rejected = readLengths(p.getString(rejectionKey(identityText, key), null))
        )
    }

    fun recordSuccess(context: Context?, identityText: String, length: Int) {
        // Removing the length from silent and rejected means a recorded success leaves that length
        // in no other state.
        update(context, identityText) { entry ->
            entry.copy(succeeded = length, silent = entry.silent - length, rejected = entry.rejected - length)
        }
    }

    fun recordSilent(context: Context?, identityText: String, length: Int) {
        // A length that is the current success is left unchanged. Otherwise it moves from rejected
        // to silent.
        update(context, identityText) { entry ->
            if (entry.succeeded == length) entry
            else entry.copy(silent = entry.silent + length, rejected = entry.rejected - length)
        }
    }

    fun recordRejected(context: Context?, identityText: String, length: Int) {
        update(context, identityText) { entry ->
            if (entry.succeeded == length) entry
            else entry.copy(silent = entry.silent - length, rejected = entry.rejected + length)
        }
    }

    /**
     * 硬拒绝一个请求长度：即使它是已记录的成功长度，也清除成功记录并记为被拒。
     */
    fun recordHardRejected(context: Context?, identityText: String, length: Int) {
        update(context, identityText) { entry ->
            entry.copy(
                succeeded = if (entry.succeeded == length) null else entry.succeeded,
                silent = entry.silent - length,
                rejected = entry.rejected + length
            )
        }
    }

    fun describe(entry: Entry): String {
        if (entry.isEmpty) return "无"
        val parts = mutableListOf<String>()
        entry.succeeded?.let { parts += "成功=${it}B" }
        if (entry.silent.isNotEmpty()) parts += "静默=${entry.silent.sorted().joinToString("/")}B"
        if (entry.rejected.isNotEmpty()) parts += "被拒=${entry.rejected.sorted().joinToString("/")}B"
        return parts.joinToString("，")
    }

    /** 成功长度优先，其后普通候选，再静默，被拒长度最后保留但不永久排除。 */
    fun orderAttempts(baseline: List<Int>, entry: Entry): List<Int> {
        // A success length that is also rejected gets no top slot.
        val candidate = entry.succeeded?.takeUnless { it in entry.rejected }
        val remaining = baseline.filterNot { it == candidate }
        // 若剩余候选全部被拒，则不再单独降权被拒长度。
        val effectiveRejected =
            if (remaining.isNotEmpty() && remaining.all { it in entry.rejected }) emptySet()
            else entry.rejected.filterTo(mutableSetOf()) { it in baseline }
        val silent = entry.silent.filterTo(mutableSetOf()) { it in remaining && it !in effectiveRejected }
        val clean = remaining.filter { it !in silent && it !in effectiveRejected }
        // Only baseline lengths and the candidate can appear in the result. distinct drops
        // duplicates.
        return (listOfNotNull(candidate) + clean + remaining.filter { it in silent } + remaining.filter { it in effectiveRejected })
            .distinct()
    }

    private fun prefs(context: Context?) =
        context?.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private fun update(context: Context?, identityText: String, transform: (Entry) -> Entry) {
        val key = receiverKey(identityText)
        synchronized(memory) {
            // Loading inside the lock keeps concurrent updates from overwriting each other's
            // read-modify-write.
            val updated = transform(load(context, identityText))
            memory[key] = updated
            val p = prefs(context) ?: return
            val editor = p.edit()
            // A null success removes the key, so a later load returns null rather than a stale
            // length.
            updated.succeeded?.let { editor.putInt(KEY_OK + key, it) }
                ?: editor.remove(KEY_OK + key)
            // An empty set is written as an empty string, which readLengths turns back into an
            // empty set.
            editor.putString(KEY_SILENT + key, updated.silent.sorted().joinToString(","))
            editor.putString(rejectionKey(identityText, key), updated.rejected.sorted().joinToString(","))
            editor.apply()
        }
    }

    private fun readLengths(raw: String?): Set<Int> =
        raw?.split(',')?.mapNotNull { it.trim().toIntOrNull() }
            ?.filterTo(mutableSetOf()) { it > 0 }
            ?: emptySet()
}
