package cx.swan.sdk.internal.routing

import java.util.concurrent.ConcurrentHashMap

/**
 * Dedup window for push-click delivery.
 *
 * Stores `messageId → expiryEpochMs` in a thread-safe map with a TTL (30s by default).
 */
internal class ProcessedClickStore(
    private val timeProvider: () -> Long = { System.currentTimeMillis() },
    private val ttlMs: Long = TTL_MS,
) {
    private val entries = ConcurrentHashMap<String, Long>()

    /**
     * Returns true if [id] is NEW (caller should proceed with delivery). Returns false if the
     * id was seen within the TTL window and the caller should short-circuit.
     *
     * Thread-safe; uses [ConcurrentHashMap.compute] so two concurrent markProcessed calls for
     * the same id never both return true.
     */
    fun markProcessed(id: String): Boolean {
        if (id.isBlank()) return true // no id to dedup against — pass through.
        val now = timeProvider()
        // Scans every entry on each call, which keeps ids that never repeat from piling up in the
        // map.
        evictExpired(now)
        var isNew = false
        // compute runs atomically per key, so isNew is set by at most one caller per window. An
        // entry expiring exactly now counts as expired. For example, an id seen at 1_000 with a
        // 30_000 TTL expires at 31_000, and a call at 31_000 is new again.
        entries.compute(id) { _, existing ->
            if (existing == null || existing <= now) {
                isNew = true
                now + ttlMs
            } else {
                existing
            }
        }
        return isNew
    }

    /** Returns the current size after eviction. */
    fun size(): Int {
        evictExpired(timeProvider())
        return entries.size
    }

    fun clear() = entries.clear()

    private fun evictExpired(now: Long) {
        val iterator = entries.entries.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().value <= now) iterator.remove()
        }
    }

    companion object {
        const val TTL_MS = 30_000L
    }
}
