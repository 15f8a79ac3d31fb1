/*
 * Keeps a bounded, oldest-first queue of pending acknowledgements as one JSON array string in a
 * key-value store. Every public method takes the same lock, then reads, changes and rewrites the
 * whole array. An empty queue is stored as null rather than as an empty array. Stored text that
 * cannot be decoded is erased and treated as an empty queue.
 */
package cx.swan.sdk.internal.ack

import cx.swan.sdk.internal.storage.KeyValueStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Persistent queue of pending [AckEvent]s.
 *
 * Backed by a [KeyValueStore] entry holding a single JSON array under [KEY_PENDING_ACKS].
 * Capped at [MAX_ENTRIES]; when exceeded, the oldest entries are dropped (FIFO).
 */
internal class PendingAckStore(
    private val store: KeyValueStore,
) {
    /**
     * Serializes each read-modify-write cycle on this instance so that concurrent enqueue and
     * remove calls do not overwrite each other's changes.
     */
    private val lock = ReentrantLock()

    fun enqueue(entry: PendingAck) = lock.withLock {
        val current = readAll().toMutableList()
        current += entry
        // With 1000 entries stored, adding one gives 1001, so index 0 (the oldest) is removed and
        // the queue is back to 1000.
        while (current.size > MAX_ENTRIES) {
            current.removeAt(0)
        }
        write(current)
    }

    /**
     * Returns a newly decoded list, so later writes to the store do not change it.
     */
    fun snapshot(): List<PendingAck> = lock.withLock { readAll() }

    /**
     * Remove the entries whose id is in [ids]. Ids not present in the queue are ignored.
     */
    fun remove(ids: Collection<String>) = lock.withLock {
        if (ids.isEmpty()) return@withLock
        // The hash set keeps each membership check constant-time while filtering the whole queue.
        val wanted = ids.toHashSet()
        val remaining = readAll().filterNot { it.id in wanted }
        write(remaining)
    }

    fun clear() = lock.withLock {
        store.putString(KEY_PENDING_ACKS, null)
    }

    private fun readAll(): List<PendingAck> {
        val raw = store.getString(KEY_PENDING_ACKS) ?: return emptyList()
        // A missing required field (the !! calls), an unknown event name, a non-numeric timestamp
        // or non-array JSON throws and falls into getOrElse.
        return runCatching {
            JSON.parseToJsonElement(raw).jsonArray.map { element ->
                val obj = element.jsonObject
                PendingAck(
                    id = obj["id"]!!.jsonPrimitive.content,
                    commId = obj["commId"]!!.jsonPrimitive.content,
                    event = AckEvent.valueOf(obj["event"]!!.jsonPrimitive.content),
                    type = obj["type"]?.jsonPrimitive?.content,
                    linkId = obj["linkId"]?.jsonPrimitive?.content,
                    enqueuedAtMs = obj["enqueuedAtMs"]!!.jsonPrimitive.content.toLong(),
                )
            }
        }.getOrElse {
            // An unreadable blob is dropped so the queue starts over empty.
            store.putString(KEY_PENDING_ACKS, null)
            emptyList()
        }
    }

    private fun write(entries: List<PendingAck>) {
        // Clearing the key instead of writing an empty array lets readAll return early on its null
        // path.
        if (entries.isEmpty()) {
            store.putString(KEY_PENDING_ACKS, null)
            return
        }
        val array = buildJsonArray {
            entries.forEach { e ->
                addJsonObject {
                    put("id", e.id)
                    put("commId", e.commId)
                    put("event", e.event.name)
                    // Null optional fields are left out, and readAll reads the missing keys back
                    // as null.
                    e.type?.let { put("type", it) }
                    e.linkId?.let { put("linkId", it) }
                    // The timestamp is written as a string, and readAll turns it back into a
                    // number with toLong.
                    put("enqueuedAtMs", e.enqueuedAtMs.toString())
                }
            }
        }
        store.putString(KEY_PENDING_ACKS, JSON.encodeToString(JsonArray.serializer(), array))
    }

    data class PendingAck(
        val id: String,
        val commId: String,
        val event: AckEvent,
        val type: String?,
        val linkId: String?,
        val enqueuedAtMs: Long,
    )

    companion object {
        internal const val KEY_PENDING_ACKS = "pendingAcks"

        // Upper bound on queued acks; the oldest are dropped beyond this.
        internal const val MAX_ENTRIES = 1000

        internal val JSON = Json {
            ignoreUnknownKeys = true
        }
    }
}
