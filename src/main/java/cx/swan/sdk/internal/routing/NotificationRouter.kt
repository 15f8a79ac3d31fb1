package cx.swan.sdk.internal.routing

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/**
 * Owns the in-process listener registries for `NOTIFICATION_OPENED` (push click) and
 * `DEEP_LINK_OPENED` (push click + standalone deep-link emissions).
 *
 * Buffers fired events when no listener is registered yet, so a cold-launched host can register
 * a listener after the payload arrives. The moment a listener is added, any buffered event is
 * drained and delivered.
 *
 * Also wires:
 *  - [ProcessedClickStore] dedup for messageId-stamped notifications
 *  - The click-ack hook — called after the host listeners return.
 */
internal class NotificationRouter(
    private val processedClicks: ProcessedClickStore = ProcessedClickStore(),
) {
    /**
     * Copy-on-write lists let delivery loop over a snapshot, so a listener added or removed from
     * inside a callback does not disturb the loop in progress.
     */
    private val openedListeners = CopyOnWriteArrayList<(NotificationOpenedPayload) -> Unit>()
    private val deepLinkListeners = CopyOnWriteArrayList<(DeepLinkOpenedPayload) -> Unit>()

    /** Buffered latched-event slot — see kdoc above for why we buffer. */
    private val bufferedOpened = AtomicReference<NotificationOpenedPayload?>(null)
    /**
     * Each slot holds one event: a second emit with no listener present overwrites the first, so
     * only the latest event is replayed.
     */
    private val bufferedDeepLink = AtomicReference<DeepLinkOpenedPayload?>(null)

    /** Click-ack hook: invoked with the messageId after the listeners have been delivered to. */
    @Volatile private var clickAckHook: ((messageId: String) -> Unit)? = null

    fun addOpenedListener(listener: (NotificationOpenedPayload) -> Unit) {
        // Deliver any buffered event first so cold-launch listeners registered after the user
        // tapped don't miss the callback. Critical rule: buffer is REPLAYED, not suppressed.
        bufferedOpened.getAndSet(null)?.let { event ->
            openedListeners.add(listener)
            // The listener is registered before the replay, so it stays registered even if the
            // replay throws.
            runCatching { listener(event) }.onFailure { t ->
                Log.w(TAG, "buffered NOTIFICATION_OPENED listener threw: ${t.message}")
            }
            return
        }
        openedListeners.add(listener)
    }

    fun addDeepLinkOpenedListener(listener: (DeepLinkOpenedPayload) -> Unit) {
        // getAndSet empties the slot atomically, so only one registering listener ever receives
        // the buffered event; later listeners get nothing replayed.
        bufferedDeepLink.getAndSet(null)?.let { event ->
            deepLinkListeners.add(listener)
            runCatching { listener(event) }.onFailure { t ->
                Log.w(TAG, "buffered DEEP_LINK_OPENED listener threw: ${t.message}")
            }
            return
        }
        deepLinkListeners.add(listener)
    }

    fun removeOpenedListener(listener: (NotificationOpenedPayload) -> Unit) {
        openedListeners.remove(listener)
    }

    fun removeDeepLinkOpenedListener(listener: (DeepLinkOpenedPayload) -> Unit) {
        deepLinkListeners.remove(listener)
    }

    /**
     * Emit a [NotificationOpenedPayload]. Applies dedup when [messageId] is non-blank — if the
     * same id was emitted within the store's TTL window, the second call is silently ignored.
     *
     * Fires BOTH NOTIFICATION_OPENED and DEEP_LINK_OPENED listeners. After delivery, passes
     * the messageId to the click-ack hook.
     */
    fun emitOpened(
        payload: NotificationOpenedPayload,
        messageId: String? = null,
    ) {
        // A null or blank messageId skips dedup, so every such emit is delivered.
        val key = messageId?.takeIf { it.isNotBlank() }
        // The id is recorded before delivery, so a repeat within the TTL is dropped even when the
        // first event was only buffered; the dropped call also skips the ack hook.
        if (key != null && !processedClicks.markProcessed(key)) return // dedup short-circuit

        // Always deliver OPENED.
        if (openedListeners.isEmpty()) bufferedOpened.set(payload) else {
            // Clears an older buffered event so a listener registered later is not replayed a
            // click older than this one.
            bufferedOpened.set(null)
            deliverOpened(payload)
        }

        // Also deliver DEEP_LINK_OPENED with source = PUSH. If the host listens to both events
        // they receive both.
        val deepLinkPayload = DeepLinkOpenedPayload(
            route = payload.route,
            source = DeepLinkOpenedPayload.Source.PUSH,
            keyValuePairs = payload.keyValuePairs,
            extras = payload.extras,
        )
        // Buffered separately from OPENED: a host with only an OPENED listener still leaves this
        // event waiting for a later DEEP_LINK_OPENED listener.
        if (deepLinkListeners.isEmpty()) bufferedDeepLink.set(deepLinkPayload) else {
            bufferedDeepLink.set(null)
            deliverDeepLink(deepLinkPayload)
        }

        // Confirmation hook — fires AFTER host listeners return.
        if (key != null) {
            // Runs whether the event was delivered or only buffered.
            clickAckHook?.let { hook ->
                runCatching { hook(key) }.onFailure { t ->
                    Log.w(TAG, "clickAckHook threw for $key: ${t.message}")
                }
            }
        }
    }

    /** Emit a standalone deep-link. Returns false when the messageId was already processed. */
    fun emitStandaloneDeepLink(payload: DeepLinkOpenedPayload, messageId: String? = null): Boolean {
        val key = messageId?.takeIf { it.isNotBlank() }
        if (key != null && !processedClicks.markProcessed(key)) return false
        // Shares the deep-link slot and the dedup store with emitOpened, so a messageId already
        // used by a push click within the TTL is rejected here.
        if (deepLinkListeners.isEmpty()) bufferedDeepLink.set(payload) else {
            bufferedDeepLink.set(null)
            deliverDeepLink(payload)
        }
        return true
    }

    /** Wire up the click-ack hook. */
    fun setClickAckHook(hook: ((messageId: String) -> Unit)?) {
        this.clickAckHook = hook
    }

    /** Test/dev hook — clear all state. Production code should never call this. */
    internal fun clearForTests() {
        openedListeners.clear()
        deepLinkListeners.clear()
        bufferedOpened.set(null)
        bufferedDeepLink.set(null)
        processedClicks.clear()
        clickAckHook = null
    }

    internal fun processedClicksForTests(): ProcessedClickStore = processedClicks
    internal fun bufferedOpenedForTests(): NotificationOpenedPayload? = bufferedOpened.get()
    internal fun bufferedDeepLinkForTests(): DeepLinkOpenedPayload? = bufferedDeepLink.get()

    private fun deliverOpened(payload: NotificationOpenedPayload) {
        // Each listener is isolated; one that throws does not stop delivery to the rest.
        for (listener in openedListeners) {
            runCatching { listener(payload) }.onFailure { t ->
                Log.w(TAG, "NOTIFICATION_OPENED listener threw: ${t.message}")
            }
        }
    }

    private fun deliverDeepLink(payload: DeepLinkOpenedPayload) {
        for (listener in deepLinkListeners) {
            runCatching { listener(payload) }.onFailure { t ->
                Log.w(TAG, "DEEP_LINK_OPENED listener threw: ${t.message}")
            }
        }
    }

    companion object {
        private const val TAG = "Swan.Routing"
    }
}
