package cx.swan.sdk.internal.ack

import android.util.Log
import cx.swan.sdk.internal.SwanLogger
import cx.swan.sdk.internal.storage.CredentialsStore
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sends the delivered / clicked notification ACKs.
 *
 *   1. POST directly through [transport].
 *   2. On failure, persist to a small queue that [flushPending]
 *      drains later.
 */
internal class NotificationAckService(
    private val appId: String,
    private val credentialsStore: CredentialsStore,
    private val transport: DirectAckTransport,
    private val pendingStore: PendingAckStore,
    private val scope: CoroutineScope,
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
    private val clock: () -> Long = { System.currentTimeMillis() },
    /**
     * Record of messageIds already ACKed via the cold-start path
     * (→ [ColdStartAckSender]). [sendInternal] skips those messageIds.
     */
    private val directAckSentStore: DirectAckSentStore = DirectAckSentStore(),
) {
    /**
     * Serialises [flushPending]. Without this, two concurrent flushes
     * could both `snapshot()` the same entries and post them twice.
     *
     * Plain `Mutex` not `ReentrantMutex` — `flushPending` doesn't
     * recurse.
     */
    private val flushMutex = Mutex()

    /** True when the ACK was accepted for dispatch. False for a blank
     *  messageId, one already ACKed by the cold-start path, or when
     *  there are no credentials yet. */
    fun sendDelivered(messageId: String): Boolean =
        sendInternal(messageId, AckEvent.DELIVERED, type = null, linkId = null)

    /**
     * [type] / [linkId] are optional and passed through to the payload.
     */
    fun sendClicked(messageId: String, type: String? = null, linkId: String? = null): Boolean =
        sendInternal(messageId, AckEvent.CLICKED, type, linkId)

    /**
     * Drain the retry queue. No-op if the queue is empty or credentials
     * aren't yet available.
     *
     * Every entry is tried in order; entries whose POST fails stay
     * queued for the next trigger.
     */
    suspend fun flushPending() {
        // Returning inside withLock still releases the mutex, so a deferred flush does not block
        // the next one.
        flushMutex.withLock {
            val creds = credentialsStore.read()
            if (creds == null) {
                // Credentials supply the `cdid`. Keep the queue intact
                // until they are available.
                Log.d(TAG, "flushPending: no credentials yet; deferring.")
                return
            }
            // Only this snapshot is drained. ACKs enqueued while the flush runs wait for the next
            // trigger.
            val entries = pendingStore.snapshot()
            if (entries.isEmpty()) return
            Log.d(TAG, "flushPending: draining ${entries.size} queued ACK(s).")
            val sent = mutableListOf<String>()
            for (entry in entries) {
                val payload = AckPayload(
                    commId = entry.commId,
                    appId = appId,
                    cdid = creds.currentCDID ?: creds.generatedCDID,
                    event = entry.event,
                    deviceId = creds.deviceId,
                    type = entry.type,
                    linkId = entry.linkId,
                )
                val ok = transport.post(payload)
                if (ok) {
                    // The queue entry id is recorded, not commId. Two queued ACKs for the same
                    // message are removed one by one, only for the posts that succeeded.
                    sent += entry.id
                }
            }
            // Removing happens after the loop so a half-completed flush
            // doesn't lose entries.
            if (sent.isNotEmpty()) pendingStore.remove(sent)
        }
    }

    /** Internal API: how many ACKs are queued. Not part of customer API. */
    fun pendingCount(): Int = pendingStore.snapshot().size

    /** Internal API: clear queue + direct-sent record. Not part of customer API. */
    fun clear() {
        // Clearing the direct-sent record means a later send for a message already ACKed by the
        // cold-start path is no longer skipped.
        pendingStore.clear()
        directAckSentStore.clear()
    }

    internal fun directAckSentStoreForTests(): DirectAckSentStore = directAckSentStore

    private fun sendInternal(messageId: String, event: AckEvent, type: String?, linkId: String?): Boolean {
        if (messageId.isBlank()) {
            Log.w(TAG, "sendInternal: blank messageId for $event; dropping.")
            return false
        }

        // Skip when the cold-start path has already ACKed this push.
        if (directAckSentStore.contains(messageId)) {
            Log.d(
                TAG,
                "sendInternal: messageId $messageId already ACKed by cold-start path; " +
                    "skipping ${event}.",
            )
            // This returns the same false as a blank id or missing credentials, so callers cannot
            // tell these three cases apart.
            return false
        }

        // Snapshot credentials synchronously. If we don't have any,
        // log and return false so the caller can decide; we don't
        // enqueue.
        val creds = credentialsStore.read() ?: run {
            Log.d(TAG, "sendInternal: no credentials; caller should use ColdStartAckSender.")
            return false
        }

        Log.i(TAG, "[SwanSDK] Notification ACK queued: $messageId $event")
        // creds was read before launch, so the payload uses the credentials that existed when the
        // ACK was accepted, even if they change before the IO coroutine runs.
        scope.launch(Dispatchers.IO) {
            val payload = AckPayload(
                commId = messageId,
                appId = appId,
                cdid = creds.currentCDID ?: creds.generatedCDID,
                event = event,
                deviceId = creds.deviceId,
                type = type,
                linkId = linkId,
            )
            // A thrown exception is treated like a false result, so the ACK is queued instead of
            // being lost.
            val ok = try {
                transport.post(payload)
            } catch (t: Throwable) {
                Log.w(TAG, "direct POST threw — queueing for retry: ${t.message}")
                false
            }
            SwanLogger.d(TAG, "sendInternal: event=$event messageId=$messageId transport=${if (ok) "direct" else "queued"}")
            if (!ok) {
                // The id and enqueuedAtMs come from the injected generator and clock, so tests can
                // fix them.
                pendingStore.enqueue(
                    PendingAckStore.PendingAck(
                        id = idGenerator(),
                        commId = messageId,
                        event = event,
                        type = type,
                        linkId = linkId,
                        enqueuedAtMs = clock(),
                    )
                )
            }
        }
        // Returns true synchronously — the ACK has been accepted for
        // dispatch. Actual delivery may fail and enqueue.
        return true
    }

    companion object {
        private const val TAG = "Swan.Ack"
    }
}
