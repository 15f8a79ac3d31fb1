package cx.swan.sdk.internal.events

import android.util.Log
import cx.swan.sdk.internal.queue.DurableEventQueue
import cx.swan.sdk.internal.queue.QueueRow
import cx.swan.sdk.internal.storage.CredentialsStore
import cx.swan.sdk.internal.transport.RetryAfter
import cx.swan.sdk.internal.transport.SwanHttpClient
import cx.swan.sdk.internal.wire.BatchEvent
import cx.swan.sdk.internal.wire.EventBatchCommon
import cx.swan.sdk.internal.wire.EventBatchPayload
import cx.swan.sdk.internal.wire.EventBatchResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 * Event tracker built on top of [DurableEventQueue].
 *
 * Lifecycle:
 *   - [start] kicks off the periodic-flush loop. Idempotent.
 *   - [track] appends a custom event to the durable queue (sync insert); also
 *     fires a size-threshold flush when the unsent count hits
 *     [EventConfig.batchSize].
 *   - [onCredentialsAvailable] promotes pre-registration events to `pending`
 *     and may fire a size-threshold flush.
 *   - [flush] dequeues up to a batch's worth of events, encodes the
 *     `/v2/trackEvent` payload, POSTs, and consumes the per-event response
 *     (`markSent` on `success=true`, `recordPerEventFailures` on
 *     `success=false`). On whole-request failure (network / non-2xx /
 *     platform-side throw), the dequeued rows go through
 *     [DurableEventQueue.markBatchFailed] and a retry timer is scheduled.
 *   - [stop] cancels the periodic flush + timers. Idempotent.
 *
 * Storage is the durable [DurableEventQueue].
 */
internal class EventTracker(
    private val appId: String,
    private val baseUrl: String,
    private val sdkVersion: String,
    private val client: SwanHttpClient,
    private val credentialsStore: CredentialsStore,
    private val sessionManager: SessionManager,
    private val configRef: AtomicReference<EventConfig>,
    private val scope: CoroutineScope,
    private val durableQueue: DurableEventQueue,
    private val deviceInfoProvider: () -> EventEnrichment.DeviceInfo = { EventEnrichment.DeviceInfo.fromBuild() },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
    private val isQueuePaused: () -> Boolean = { false }
) {
    // Serializes flushes started by the timer, the size threshold, credential promotion and
    // retries, so only one batch is sent at a time.
    private val flushMutex = Mutex()

    // Stays -1 until the first scheduleRetry call. Volatile because it is written on scope
    // coroutines and may be read from other threads.
    @Volatile
    internal var lastScheduledRetryDelayMs: Long = -1L
        private set

    private var retryJob: Job? = null
    private var flushTimerJob: Job? = null

    fun start() {
        // Run stale-sending recovery once at init — any rows stranded by a
        // previous crashed flush get bumped back to pending.
        try {
            durableQueue.recoverStaleSending()
        } catch (t: Throwable) {
            Log.w(TAG, "Stale-sending recovery on init failed: ${t.message}")
        }
        // Stale-sending recovery above runs on every start call. Only the timer launch is skipped
        // when the loop is already running.
        if (flushTimerJob?.isActive == true) return
        flushTimerJob = scope.launch {
            while (isActive) {
                // The interval is re-read on each tick, so a config change takes effect from the
                // next wait. The first flush happens one interval after start.
                delay(configRef.get().flushIntervalMs)
                // Skip the timer-driven flush while the queue is paused.
                if (isQueuePaused()) continue
                // A failed flush must not kill the timer job.
                try {
                    flush()
                } catch (t: Throwable) {
                    Log.w(TAG, "Periodic flush failed: ${t.message}")
                }
                // Prune old `failed` rows so the queue doesn't accumulate
                // dead state.
                try {
                    durableQueue.cleanupOldFailedEvents()
                } catch (t: Throwable) {
                    Log.w(TAG, "Failed-row cleanup failed: ${t.message}")
                }
            }
        }
    }

    fun stop() {
        flushTimerJob?.cancel()
        flushTimerJob = null
        retryJob?.cancel()
        retryJob = null
    }

    /**
     * Validate + persist a custom event. Throws [IllegalArgumentException]
     * for empty / reserved names — these are programmer errors, not runtime
     * conditions, so the contract is `throw`, not `Result`.
     *
     * If the durable queue's unsent count crosses the configured batch size
     * after the insert, fires `flush()` on the tracker scope.
     */
    fun track(name: String, attributes: JsonObject) {
        // require throws IllegalArgumentException, which matches the reserved-name branch below.
        require(name.length > 0) { "Event name must not be empty" }
        if (EventNames.RESERVED.contains(name)) {
            throw IllegalArgumentException(
                "Event name '$name' is reserved for SDK-internal routing; " +
                    "use the dedicated capability API (push, ack, enrich-profile) " +
                    "instead."
            )
        }
        val timestamp = clock()
        val id = idGenerator()
        val pending = durableQueue.enqueueCustomEvent(
            id = id,
            name = name,
            attributes = attributes,
            timestamp = timestamp,
        )
        val cfg = configRef.get()
        // Each track call at or above the threshold launches its own flush. The mutex runs them
        // one after another, and later ones may find the queue empty.
        if (pending >= cfg.batchSize) {
            scope.launch {
                try {
                    flush()
                } catch (t: Throwable) {
                    Log.w(TAG, "Size-threshold flush failed: ${t.message}")
                }
            }
        }
    }

    /**
     * Promote any pre-registration events into the active `pending` queue.
     * If the promotion brings the unsent count to/over `batchSize`, also
     * fires `flush()` so the just-promoted batch is sent without waiting for
     * the next periodic tick.
     */
    fun onCredentialsAvailable() {
        val promoted = try {
            durableQueue.promotePreRegistration()
        } catch (t: Throwable) {
            Log.w(TAG, "Pre-reg promotion failed: ${t.message}")
            // A failed promotion counts as zero promoted, so no flush is fired.
            0
        }
        if (promoted > 0) {
            val pending = durableQueue.pendingCount()
            if (pending >= configRef.get().batchSize) {
                scope.launch {
                    // Failures here are dropped without logging, unlike the other flush triggers.
                    try { flush() } catch (_: Throwable) {}
                }
            }
        }
    }

    /**
     * Returns the durable queue's pending count.
     */
    fun queueSize(): Int = durableQueue.pendingCount()

    /**
     * Drains the queue for a single batch POST.
     *
     *   - Empty queue → no POST, returns null.
     *   - Missing credentials → restores dequeued rows to `pending`,
     *     returns null (no error, no retry — credentials may appear later).
     *   - Successful POST → parses the per-event response; routes each
     *     result id to `sent` (success) or `failed`/retryable bucket
     *     (failure). Any dequeued id missing from the response is treated
     *     as failure. An empty or unparseable body marks the whole batch
     *     sent.
     *   - Whole-request non-2xx or other throw → bumps retry counts on the
     *     dequeued rows and schedules a retry timer.
     */
    suspend fun flush(): EventBatchResponse? = flushMutex.withLock {
        doFlush()
    }

    // execute() blocks, so the whole flush runs on the IO dispatcher.
    private suspend fun doFlush(): EventBatchResponse? = withContext(Dispatchers.IO) {
        val cfg = configRef.get()
        val dequeued = durableQueue.dequeueForSend(batchSize = cfg.batchSize)
        // With nothing to send, credentials are never read and nothing is POSTed.
        if (dequeued.isEmpty()) return@withContext null

        val creds = credentialsStore.read()
        if (creds == null) {
            // The rows go back to pending so a later flush can pick them up once credentials
            // exist. No retry timer is set.
            durableQueue.restoreToPending(dequeued.map { it.row.id })
            return@withContext null
        }

        val events = dequeued.map { it.event }
        val payload = EventBatchPayload(
            common = EventBatchCommon(
                appId = appId,
                deviceId = creds.deviceId,
                sdkVersion = sdkVersion,
                platform = "android",
            ),
            events = events,
            isBatch = true,
        )
        val body = JSON.encodeToString(EventBatchPayload.serializer(), payload)
        val url = "$baseUrl$PATH_TRACK_EVENT?appId=$appId"
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody(MEDIA_TYPE_JSON))
            .build()

        // Whole-request try block: any throw (HTTP non-2xx, IO failure,
        // platform-side exception) flows through the retry path. Successful
        // HTTP responses fall through to `handleBatchResponse` whether the
        // body parsed or not.
        //
        // On HTTP 429 the server's `Retry-After` header is captured and
        // passed to `handleBatchFailure` so the rescheduled retry honors it
        // instead of the default exponential backoff.
        var retryAfterDelayMs: Long? = null
        val response: EventBatchResponse? = try {
            // use closes the response even when the non-2xx branch throws.
            client.okHttp.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // The delay is stored before the throw below so the catch block can still pass
                    // it on. A null parse result falls back to the default backoff.
                    if (resp.code == HTTP_429_TOO_MANY_REQUESTS) {
                        retryAfterDelayMs = RetryAfter.parseToDelayMs(
                            header = resp.header("Retry-After"),
                            nowMs = clock(),
                        )
                    }
                    // Throwing here sends non-2xx responses through the same catch, and the same
                    // retry path, as IO failures.
                    throw IllegalStateException(
                        "trackEvent HTTP ${resp.code} ${resp.message}"
                    )
                }
                val raw = resp.body?.string().orEmpty()
                // An empty body also yields null, which handleBatchResponse treats as the whole
                // batch being confirmed.
                if (raw.isEmpty()) return@use null
                // A body that fails to parse yields null, so the whole batch is marked sent rather
                // than retried.
                runCatching {
                    JSON.decodeFromString(EventBatchResponse.serializer(), raw)
                }.getOrNull()
            }
        } catch (t: Throwable) {
            Log.w(
                TAG,
                "trackEvent flush failed; rescheduling retry for ${dequeued.size} event(s): ${t.message}"
            )
            handleBatchFailure(dequeued.map { it.row }, retryAfterDelayMs = retryAfterDelayMs)
            return@withContext null
        }

        handleBatchResponse(dequeued.map { it.row }, response)
        // Null is returned for an empty or unparseable body even though the rows were marked sent.
        response
    }

    private fun handleBatchResponse(rows: List<QueueRow>, response: EventBatchResponse?) {
        val results = response?.results
        // An empty results list is treated the same as no response, so every dequeued row is
        // marked sent.
        if (results == null || results.isEmpty()) {
            // No per-event response data → treat the entire batch as
            // confirmed: markSent all dequeued ids.
            durableQueue.markSent(rows.map { it.id })
            return
        }
        // Build a per-id row lookup from the snapshot we just dequeued.
        val rowById = rows.associateBy { it.id }
        val successIds = mutableListOf<String>()
        val failureMap = hashMapOf<String, Int>()
        for (result in results) {
            // Result ids that were not part of this dequeued batch are ignored.
            val row = rowById[result.id] ?: continue
            if (result.success) {
                successIds.add(result.id)
            } else {
                // The retry count comes from the snapshot taken at dequeue time, not from a fresh
                // read.
                failureMap[result.id] = row.retryCount
                Log.w(TAG, "Event ${result.id} failed: ${result.error ?: "(no error)"}")
            }
        }
        // Missing from the response counts as failure.
        for (row in rows) {
            if (!successIds.contains(row.id) && row.id !in failureMap) {
                failureMap[row.id] = row.retryCount
            }
        }
        if (successIds.isNotEmpty()) durableQueue.markSent(successIds)
        if (failureMap.isNotEmpty()) {
            val retryResult = durableQueue.recordPerEventFailures(failureMap)
            if (retryResult.retriedIds.isNotEmpty()) {
                scheduleRetry(retryResult.nextRetryDelayMs)
            }
            if (retryResult.terminalIds.isNotEmpty()) {
                Log.e(TAG, "${retryResult.terminalIds.size} event(s) exhausted retries and were marked failed.")
            }
        }
    }

    /**
     * Whole-request failure path — used by [flush]'s catch block. Marks the
     * dequeued rows as a failed batch and schedules a timer for the next
     * backoff tier.
     *
     * The optional [retryAfterDelayMs] replaces the default exponential
     * backoff delay for the scheduled retry timer (e.g. HTTP 429 +
     * `Retry-After: 30`).
     */
    private fun handleBatchFailure(rows: List<QueueRow>, retryAfterDelayMs: Long? = null) {
        val outcome = durableQueue.markBatchFailed(rows)
        if (outcome.retriedIds.isNotEmpty()) {
            // Retry-After only replaces the delay when at least one row is still retryable. If
            // every row went terminal, no timer is scheduled.
            val scheduledDelayMs = retryAfterDelayMs ?: outcome.nextRetryDelayMs
            if (retryAfterDelayMs != null) {
                Log.i(
                    TAG,
                    "Retry-After honored: rescheduling ${outcome.retriedIds.size} event(s) in ${scheduledDelayMs}ms " +
                        "(server-suggested vs default ${outcome.nextRetryDelayMs}ms exponential backoff)"
                )
            }
            scheduleRetry(scheduledDelayMs)
        }
        if (outcome.terminalIds.isNotEmpty()) {
            Log.e(TAG, "Batch failure exhausted retries for ${outcome.terminalIds.size} event(s) — moved to failed.")
        }
    }

    private fun scheduleRetry(delayMs: Long) {
        lastScheduledRetryDelayMs = delayMs
        // Only one retry timer exists. A newer schedule replaces the older one, so the most recent
        // delay wins.
        retryJob?.cancel()
        retryJob = scope.launch {
            delay(delayMs)
            try {
                // This flush dequeues whatever is pending at that moment, not just the rows that
                // triggered the retry.
                flush()
            } catch (t: Throwable) {
                Log.w(TAG, "Retry flush failed: ${t.message}")
            }
        }
    }

    /**
     * Snapshot of the pending events in the durable queue.
     */
    internal fun snapshotPending(): List<BatchEvent> {
        return durableQueue.snapshotPendingEvents()
    }

    companion object {
        private const val TAG = "Swan.Events"
        private const val PATH_TRACK_EVENT = "/v2/trackEvent"
        private const val HTTP_429_TOO_MANY_REQUESTS = 429
        private val MEDIA_TYPE_JSON = "application/json".toMediaType()

        // explicitNulls=true keeps null-valued optional fields on the wire.
        internal val JSON: Json = Json {
            // Response fields unknown to EventBatchResponse are skipped instead of failing the
            // decode, which would otherwise mark the batch sent.
            ignoreUnknownKeys = true
            // Fields left at their default values are still written to the payload.
            encodeDefaults = true
            explicitNulls = true
        }
    }
}
