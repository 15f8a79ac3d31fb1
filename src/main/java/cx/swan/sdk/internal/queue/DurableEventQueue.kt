package cx.swan.sdk.internal.queue

import android.util.Log

import cx.swan.sdk.internal.events.EventConfig
import cx.swan.sdk.internal.events.EventEnrichment
import cx.swan.sdk.internal.events.SessionManager
import cx.swan.sdk.internal.storage.CredentialsStore
import cx.swan.sdk.internal.storage.SwanCredentials
import cx.swan.sdk.internal.wire.BatchEvent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Orchestration layer over [QueueStore]. Knows enough about
 * SDK internals (CredentialsStore, SessionManager, EventConfig, event
 * enrichment) to do its job.
 *
 * Concrete responsibilities:
 *  - Enqueue custom events (with pre-registration handling — buffered
 *    when no device is registered yet, promoted to a real batch event
 *    once registration completes)
 *  - Drain pre-registration on register completion
 *  - On startup: recover stale 'sending' rows after a crash, promote
 *    aged failures back to pending when connectivity returns
 *  - Dequeue a batch for transmission, mark sent / failed after the
 *    result comes back
 *  - Enforce queue size cap and failed-row TTL cleanup
 */
internal class DurableEventQueue(
    private val store: QueueStore,
    private val credentialsStore: CredentialsStore,
    private val sessionManager: SessionManager,
    private val deviceInfoProvider: () -> EventEnrichment.DeviceInfo,
    private val configProvider: () -> EventConfig,
    /** Wall-clock time source. Injected so tests can drive time forward. */
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /**
     * Result of one per-event send-failure handling step inside
     * [recordPerEventFailures]. The caller uses this to drive logging
     * + the backoff sleep before the next tick.
     *  - [terminalIds]: moved to 'failed' this call (retry exhausted)
     *  - [retriedIds]: incremented and flipped back to 'pending' for re-send
     *  - [nextRetryDelayMs]: backoff to apply before re-dequeuing
     */
    internal data class PerEventFailureResult(
        val terminalIds: List<String>,
        val retriedIds: List<String>,
        val nextRetryDelayMs: Long,
    )
    /**
     * Insert a custom event. If credentials exist, the row is queued
     * directly as a pending batch event. If credentials don't exist
     * yet (events fired before the server-side device row is
     * confirmed), the row is queued as `pre_reg` — its eventData
     * carries the raw name + attributes shell, and [promotePreRegistration]
     * fires it on register completion.
     *
     * Drops the oldest pending row WITH A WARN-level LOG if the queue is
     * at its cap.
     *
     * Returns the pending count.
     */
    fun enqueueCustomEvent(
        id: String,
        name: String,
        attributes: JsonObject,
        timestamp: Long = clock(),
    ): Int {
        val creds = credentialsStore.read()
        /**
         * This single read decides the branch and also supplies the identity used for enrichment.
         */
        val row = if (creds == null) {
            // Pre-registration path: preserve event shell so it can
            // be fired later with complete enrichment.
            QueueRow(
                id = id,
                eventName = name,
                eventDataJson = JSON.encodeToString(
                    JsonObject.serializer(),
                    PreRegPayload(name, attributes).toJson(),
                ),
                timestamp = timestamp,
                retryCount = 0,
                lastAttemptAt = 0,
                priority = 0,
                status = QueueStatus.PRE_REG,
                createdAt = timestamp,
            )
        } else {
            // Already registered — build the wire-ready BatchEvent now.
            val batchEvent = buildBatchEvent(id, name, timestamp, attributes, creds)
            QueueRow(
                id = id,
                eventName = name,
                eventDataJson = JSON.encodeToString(BatchEvent.serializer(), batchEvent),
                timestamp = timestamp,
                retryCount = 0,
                lastAttemptAt = 0,
                priority = 0,
                status = QueueStatus.PENDING,
                createdAt = timestamp,
            )
        }
        store.insert(row)
        /**
         * The first credentials read and the insert are not atomic, so registration can finish in
         * between. Reading again after the insert catches a pre_reg row that would otherwise wait
         * for the next promotion call.
         */
        if (row.status == QueueStatus.PRE_REG && credentialsStore.read() != null) {
            // Shouldn't happen in normal flow — but if a parallel
            // register completed before we even got here, promote
            // immediately so we don't leave this row stranded.
            promotePreRegistration()
        }
        /**
         * The cap runs after the insert, so the new row counts toward maxQueueSize and may push
         * out an older pending row.
         */
        val dropped = store.enforcePendingLimit(configProvider().maxQueueSize)
        if (dropped > 0) {
            Log.w(TAG, "Queue cap reached — dropped $dropped oldest pending event(s).")
        }
        return store.countPending()
    }

    /**
     * Build the server-ready wire fields from queued event data plus
     * current persisted identity credentials.
     */
    private fun buildBatchEvent(
        id: String,
        name: String,
        timestamp: Long,
        attributes: JsonObject,
        creds: SwanCredentials,
    ): BatchEvent {
        val config = configProvider()
        val data = EventEnrichment.enrich(
            attributes = attributes,
            config = config,
            deviceId = creds.deviceId,
            sessionId = sessionManager.getId(),
            deviceInfo = deviceInfoProvider(),
            location = creds.location,
        )
        return BatchEvent(
            id = id,
            name = name,
            timestamp = timestamp,
            data = data,
            // When currentCDID is null, userId falls back to generatedCDID.
            userId = creds.currentCDID ?: creds.generatedCDID,
            currentCDID = creds.currentCDID,
            generatedCDID = creds.generatedCDID,
        )
    }

    /**
     * Promote all pre-registration rows to real pending events now
     * that [credentialsStore] has a non-null entry. Safe to call
     * repeatedly — no-op once the pre_reg partition is empty.
     */
    fun promotePreRegistration(): Int {
        // Without credentials nothing is drained, so pre_reg rows stay as they are until a later
        // call.
        val creds = credentialsStore.read() ?: return 0
        val preReg = store.drainPreRegistration()
        if (preReg.isEmpty()) return 0
        for (row in preReg) {
            val parsed = PreRegPayload.fromJson(
                Json.parseToJsonElement(row.eventDataJson).jsonObject
            )
            // Enrichment uses the credentials, session and device info current at promotion, but
            // keeps the row's original timestamp and id.
            val batchEvent = buildBatchEvent(row.id, parsed.name, row.timestamp, parsed.attributes, creds)
            // The row is re-inserted under the same id with its retryCount and createdAt
            // unchanged; only the payload and status change.
            store.insert(
                row.copy(
                    eventDataJson = JSON.encodeToString(BatchEvent.serializer(), batchEvent),
                    status = QueueStatus.PENDING,
                )
            )
        }
        // Re-enforce the cap after promotion.
        val dropped = store.enforcePendingLimit(configProvider().maxQueueSize)
        if (dropped > 0) {
            Log.w(TAG, "Queue cap reached on promotion — dropped $dropped oldest event(s).")
        }
        return preReg.size
    }

    /**
     * anything sitting in 'sending' past [STALE_SENDING_THRESHOLD_MS]
     * is moved back to 'pending'.
     */
    fun recoverStaleSending(): Int {
        // With the clock at 1,000,000 ms the cutoff is 700,000 ms.
        val cutoff = clock() - STALE_SENDING_THRESHOLD_MS
        val recovered = store.recoverStaleSending(cutoff)
        if (recovered > 0) {
            Log.i(TAG, "Recovered $recovered stale 'sending' row(s) after crash mid-flush.")
        }
        return recovered
    }

    /** Delete failed rows older than [EventConfig.queueCleanupDays]. */
    fun cleanupOldFailedEvents(): Int {
        // The 24L makes the product Long, so large day counts do not overflow Int. Seven days is
        // 604,800,000 ms.
        val cutoff = clock() - configProvider().queueCleanupDays * 24L * 60 * 60 * 1000
        val deleted = store.deleteFailedBefore(cutoff)
        if (deleted > 0) {
            Log.d(TAG, "Cleaned up $deleted failed row(s) older than ${configProvider().queueCleanupDays} day(s).")
        }
        return deleted
    }

    /**
     * Grace period for failed-to-pending promotion: when connectivity
     * returns, give recently-failed events another chance before they
     * age out past [EventConfig.queueCleanupDays] and get blanket-deleted.
     */
    fun promoteFailedToPending(): Int {
        // This uses the same day-based cutoff as cleanupOldFailedEvents, so both act on one age
        // boundary.
        val cutoff = clock() - configProvider().queueCleanupDays * 24L * 60 * 60 * 1000
        val promoted = store.promoteFailedToPending(cutoff)
        if (promoted > 0) {
            Log.i(TAG, "Network restored — promoted $promoted failed row(s) back to pending.")
        }
        return promoted
    }

    /**
     * Move up to [batchSize] pending rows to 'sending' and return them
     * as both the raw row plus the pre-decoded [BatchEvent].
     */
    fun dequeueForSend(batchSize: Int): List<DequeuedRow> {
        // runCatching catches any Throwable from the store and turns it into an empty tick.
        // Decoding below is outside it, so a row that fails to decode throws to the caller.
        val result = runCatching { store.moveToSending(batchSize, clock()) }
        result.exceptionOrNull()?.let { e ->
            Log.w(TAG, "dequeueForSend: store.moveToSending failed (${e::class.simpleName}: ${e.message}); treating as empty queue this tick")
        }
        val rows = result.getOrDefault(emptyList())
        return rows.map { row ->
            DequeuedRow(
                row = row,
                event = JSON.decodeFromString(BatchEvent.serializer(), row.eventDataJson),
            )
        }
    }

    /** Mark a set of rows as successfully uploaded — they're deleted. */
    fun markSent(ids: Collection<String>) {
        // Sent rows are deleted rather than re-marked, so they no longer appear in any status
        // count.
        store.deleteByIds(ids)
    }

    /**
     * Per-event retry-then-fail decision. After a transport-level
     * failure, every row in the attempted batch gets one of two fates:
     *  - `retry_count + 1 < maxRetries` → back to `pending`, retry_count incremented
     *  - `retry_count + 1 >= maxRetries` → moved to `failed` (terminal)
     *
     * [previousRetryCounts] maps row id → retry_count BEFORE this
     * failure. The increment uses that snapshot, NOT the live DB
     * row.
     */
    fun recordPerEventFailures(
        previousRetryCounts: Map<String, Int>,
    ): PerEventFailureResult {
        val cfg = configProvider()
        val now = clock()
        val terminal = mutableListOf<String>()
        val retried = mutableListOf<String>()
        // Each row's next count comes from the snapshot. With maxRetries = 3, prev 1 gives next 2
        // and goes back to pending, while prev 2 gives next 3 and goes to failed.
        for ((id, prev) in previousRetryCounts) {
            val next = prev + 1
            if (next >= cfg.maxRetries) {
                // Each id is written in its own store call carrying its own next count, because
                // counts can differ inside one batch.
                store.markFailed(listOf(id), next, now)
                terminal.add(id)
            } else {
                store.markPending(listOf(id), next, now)
                retried.add(id)
            }
        }
        // Backoff follows the least-retried row in the batch. With retryBaseDelayMs = 1000 and a
        // smallest prev of 2, the delay is 1000 * 2^2 = 4000 ms. An empty map gives retryCount 1,
        // which is the base delay.
        val minRetry = previousRetryCounts.values.minOrNull()
        val backoffDelay = computeBackoffDelay(
            retryCount = if (minRetry != null) minRetry + 1 else 1,
            config = cfg,
        )
        return PerEventFailureResult(
            terminalIds = terminal,
            retriedIds = retried,
            nextRetryDelayMs = backoffDelay,
        )
    }

    /** Convenience wrapper over [recordPerEventFailures]. */
    fun markBatchFailed(rows: List<QueueRow>): PerEventFailureResult {
        // With duplicate ids, associate keeps the last row's retryCount.
        return recordPerEventFailures(rows.associate { it.id to it.retryCount })
    }

    /** Current pending count. */
    fun pendingCount(): Int = store.countPending()

    /** Pre-registration count. */
    internal fun preRegCount(): Int =
        store.selectAll().count { it.status == QueueStatus.PRE_REG }

    /** Peek at every row regardless of status. */
    internal fun snapshotAll(): List<QueueRow> = store.selectAll()

    /**
     * Every pending row materialised as the wire [BatchEvent]
     * it will eventually ship. `.filter { it.status == PENDING }` —
     * does NOT include:
     *  - pre_reg rows
     *  - sending rows
     *
     * Sorted by timestamp ascending.
     */
    internal fun snapshotPendingEvents(): List<BatchEvent> =
        store.selectAll()
            .filter { it.status == QueueStatus.PENDING }
            .sortedBy { it.timestamp }
            .map { JSON.decodeFromString(BatchEvent.serializer(), it.eventDataJson) }

    /** Restore the supplied ids back to `pending` status. */
    fun restoreToPending(ids: Collection<String>) {
        store.restorePending(ids)
    }

    /** Wipe the queue entirely. */
    internal fun clear() {
        store.deleteAll()
    }

    fun close() {
        store.close()
    }

    // --- Types ---

    /** Result of [dequeueForSend]. */
    data class DequeuedRow(
        val row: QueueRow,
        val event: BatchEvent,
    )

    /**
     * Shell for a pre-registration event. The queue's eventDataJson
     * column stores the full name + attributes so the promotion step
     * has everything it needs — we can't enrich at enqueue time
     * because enrichment requires deviceId (which doesn't exist yet).
     *
     * Wire shape on disk:
     * ```
     * { "_name": "purchase", "_attrs": { "price": 99.99 } }
     * ```
     */
    data class PreRegPayload(
        val name: String,
        val attributes: JsonObject,
    ) {
        /**
         * The keys carry a leading underscore and must match the ones fromJson reads, or stored
         * pre_reg rows cannot be promoted.
         */
        fun toJson(): JsonObject = buildJsonObject {
            put(KEY_NAME, name)
            put(KEY_ATTRIBUTES, attributes)
        }

        companion object {
            private const val KEY_NAME = "_name"
            private const val KEY_ATTRIBUTES = "_attrs"

            /**
             * A missing _name throws IllegalStateException. A missing or non-object _attrs becomes
             * an empty object, so promotion still proceeds.
             */
            fun fromJson(obj: JsonObject): PreRegPayload =
                PreRegPayload(
                    name = obj[KEY_NAME]?.jsonPrimitive?.content
                        ?: error("pre_reg row is missing required '$KEY_NAME' field"),
                    attributes = obj[KEY_ATTRIBUTES] as? JsonObject
                        ?: JsonObject(emptyMap()),
                )
        }
    }

    companion object {
        private const val TAG = "Swan.Queue"

        /**
         * Threshold for reclaiming rows stuck in 'sending' after a
         * crash: 5 minutes.
         */
        const val STALE_SENDING_THRESHOLD_MS: Long = 5L * 60 * 1000

        /**
         * Compute the exponential backoff delay in milliseconds.
         *
         * Formula: `baseDelayMs * 2^(retryCount - 1)`.
         */
        internal fun computeBackoffDelay(retryCount: Int, config: EventConfig): Long {
            // Counts below 1 are clamped so the shift is never negative; 0 or -3 both give the
            // base delay. With base 500 and retryCount 4, the delay is 500 * 8 = 4000 ms.
            val safeCount = maxOf(retryCount, 1)
            return config.retryBaseDelayMs * (1L shl (safeCount - 1))
        }

        /**
         * encodeDefaults and explicitNulls write every field, nulls included. ignoreUnknownKeys
         * lets stored rows with fields BatchEvent does not declare still decode.
         */
        internal val JSON = Json {
            encodeDefaults = true
            explicitNulls = true
            ignoreUnknownKeys = true
        }
    }
}
