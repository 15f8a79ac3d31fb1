package cx.swan.sdk.internal.ack

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-lifetime, TTL-bounded record of `messageId`s for which the SDK has
 * posted a direct ACK.
 *
 * **Process scope.** The store is in-memory only and lives until the app
 * process is killed.
 *
 * **TTL.** Each entry expires [ttlMs] after it was marked. The default is
 * 5 minutes. A custom [timeProvider] can be injected to exercise expiry
 * without sleeping.
 *
 * Thread-safe: backed by a [ConcurrentHashMap]. Expired entries are evicted
 * on every [mark], [contains] and [size] call.
 */
class DirectAckSentStore(
    private val timeProvider: () -> Long = { System.currentTimeMillis() },
    private val ttlMs: Long = TTL_MS,
) {
    private val entries = ConcurrentHashMap<String, Long>()

    /**
     * Records that the SDK has just posted a direct ACK for [messageId].
     * Idempotent: re-marking the same `messageId` simply refreshes its TTL.
     */
    fun mark(messageId: String) {
        if (messageId.isBlank()) return
        val now = timeProvider()
        evictExpired(now)
        // The map stores the expiry instant, not the mark time. For example, a mark at 1,000 ms
        // with the default 300,000 ms TTL expires at 301,000.
        entries[messageId] = now + ttlMs
    }

    /**
     * Returns `true` if [messageId] was marked recently enough to still be inside
     * the TTL window. Expired entries return `false`.
     */
    fun contains(messageId: String): Boolean {
        if (messageId.isBlank()) return false
        val now = timeProvider()
        evictExpired(now)
        // The strict > pairs with the <= in evictExpired, so an entry stops being live exactly at
        // its expiry millisecond.
        return entries[messageId]?.let { it > now } ?: false
    }

    /** Number of live (non-expired) entries. */
    fun size(): Int {
        evictExpired(timeProvider())
        return entries.size
    }

    /** Wipes every entry. */
    fun clear() {
        entries.clear()
    }

    // This is a full scan on every call, so cost grows with the entry count. Removing through the
    // iterator is allowed on ConcurrentHashMap while other threads write.
    private fun evictExpired(now: Long) {
        val iterator = entries.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.value <= now) iterator.remove()
        }
    }

    companion object {
        /** 5 minutes. */
        const val TTL_MS: Long = 5 * 60 * 1000L
    }
}
