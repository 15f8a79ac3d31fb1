package cx.swan.sdk.internal.identity

import android.util.Log
import cx.swan.sdk.internal.storage.CredentialsStore
import cx.swan.sdk.internal.storage.PersistedLocation
import cx.swan.sdk.internal.transport.SwanHttpClient
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Queues profile enrichments in memory and POSTs them to
 * `/v2/customer/enrich-profile` when [flush] is called.
 *
 *  - [enrichProfile] enqueues synchronously (fails if no credentials exist yet).
 *  - [flush] drains the queue by sending POST requests.
 *  - FIFO order is preserved across flushes (items are appended in order and
 *    drained in-order; items re-queued on failure keep their place at the front).
 */
class EnrichProfileService(
    private val appId: String,
    private val baseUrl: String,
    private val client: SwanHttpClient,
    private val credentialsStore: CredentialsStore,
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
) {

    data class PendingEnrichment(
        val id: String,
        val profileData: JsonObject,
    )

    private val lock = ReentrantLock()
    private val queue: ArrayDeque<PendingEnrichment> = ArrayDeque()
    private val flushMutex = Mutex()

    /** Synchronous enqueue. Returns a failure if no credentials exist yet. */
    fun enrichProfile(profileData: JsonObject): Result<Unit> {
        if (credentialsStore.read() == null) {
            return Result.failure(IllegalStateException("Credential not found! Please wait for Swan to register the device!"))
        }

        val item = PendingEnrichment(id = idGenerator(), profileData = profileData)
        lock.withLock { queue.addLast(item) }
        Log.d(TAG, "Queued profile enrichment ${item.id} (queue size now ${queueSize()}).")
        return Result.success(Unit)
    }

    /** Number of pending enrichments awaiting flush. */
    fun queueSize(): Int = lock.withLock { queue.size }

    /** Snapshot of the pending queue. */
    fun snapshot(): List<PendingEnrichment> = lock.withLock { queue.toList() }

    /**
     * Drain the queue by POSTing each enrichment. Items that fail are re-queued
     * at the front in the order they failed so FIFO is preserved.
     */
    suspend fun flush() {
        // Serializes whole flushes so two callers never drain and re-queue at once. The queue lock
        // is held only for short steps, never across network calls, so enrichProfile can enqueue
        // while a flush is sending.
        flushMutex.withLock {
            val drained: List<PendingEnrichment> = lock.withLock {
                // Copy and clear happen under one lock hold. Items enqueued after this point stay
                // in the queue for the next flush.
                if (queue.isEmpty()) emptyList() else queue.toList().also { queue.clear() }
            }
            if (drained.isEmpty()) return

            val creds = credentialsStore.read()
            if (creds == null) {
                Log.w(TAG, "Flush: credentials missing \u2014 re-queueing ${drained.size} enrichments.")
                lock.withLock {
                    // Re-queue in original order at the front.
                    for (i in drained.indices.reversed()) queue.addFirst(drained[i])
                }
                return
            }

            // Read once per flush, so every item in this batch is sent with the same CDID and
            // location. currentCDID wins over generatedCDID when set.
            val cdid = creds.currentCDID ?: creds.generatedCDID
            val location = creds.location

            val failed = mutableListOf<PendingEnrichment>()
            for (item in drained) {
                val success = try {
                    postOne(item, cdid, location)
                } catch (t: Throwable) {
                    Log.w(TAG, "Flush: enrichment ${item.id} failed; will retry on next flush: ${t.message}")
                    false
                }
                if (!success) failed += item
            }

            if (failed.isNotEmpty()) {
                lock.withLock {
                    // Put failed items back at the FRONT, in their original order.
                    for (i in failed.indices.reversed()) queue.addFirst(failed[i])
                }
            }
        }
    }

    private suspend fun postOne(
        item: PendingEnrichment,
        cdid: String,
        location: PersistedLocation?,
    ): Boolean = withContext(Dispatchers.IO) {
        val payload = buildEnrichPayload(item.profileData, cdid, location)
        val body = JSON.encodeToString(JsonObject.serializer(), payload)
        val url = "$baseUrl$PATH_ENRICH_PROFILE?appId=$appId"
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody(MEDIA_TYPE_JSON))
            .build()

        client.okHttp.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.w(TAG, "enrichProfile HTTP ${response.code} ${response.message}")
                return@withContext false
            }
            // The body content is discarded. `use` closes the response on both paths.
            response.body?.string()
            true
        }
    }

    companion object {
        private const val TAG = "Swan.EnrichProfile"
        private const val PATH_ENRICH_PROFILE = "/v2/customer/enrich-profile"
        private val MEDIA_TYPE_JSON = "application/json".toMediaType()

        internal val JSON: Json = Json {
            encodeDefaults = true
            explicitNulls = true
            ignoreUnknownKeys = true
        }

        /**
         * Builds the request payload:
         *   1. profileData entries first, excluding CDID/location.
         *   2. CDID (always present).
         *   3. location (only when persisted).
         */
        internal fun buildEnrichPayload(
            profileData: JsonObject,
            cdid: String,
            location: PersistedLocation? = null,
        ): JsonObject = buildJsonObject {
            for ((key, value) in profileData) {
                // Caller-supplied CDID or location is dropped, so the stored values always win.
                // The two keys also always follow the profile entries.
                if (key == "CDID" || key == "location") continue
                put(key, value)
            }
            put("CDID", cdid)
            if (location != null) {
                put(
                    "location",
                    buildJsonObject {
                        put("latitude", JsonPrimitive(location.latitude))
                        put("longitude", JsonPrimitive(location.longitude))
                        // A missing accuracy is sent as an explicit JSON null, so the key is
                        // always present.
                        put("accuracy", location.accuracy?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("timestamp", JsonPrimitive(location.timestamp))
                    },
                )
            }
        }
    }
}
