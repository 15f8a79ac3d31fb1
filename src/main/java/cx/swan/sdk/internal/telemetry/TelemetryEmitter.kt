/*
 * Fans out typed telemetry events from SDK code to registered callbacks: callers pick an `emit`
 * overload by event type, and each overload runs every callback in that type's list, one after
 * another, on the calling thread. Each `add…Listener` method returns a lambda that unregisters
 * that callback. The listener lists and the four single-slot buffers are the only shared state. A
 * buffer fills only when an event is emitted while its list is empty. It is emptied either by the
 * next attach, which replays the event, or by an emit that finds listeners.
 */
package cx.swan.sdk.internal.telemetry

import android.util.Log
import cx.swan.sdk.PushNotificationReceivedPayload
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/**
 * In-process dispatcher for telemetry events. Each event type has its own
 * typed listener list; listener thrown exceptions are isolated (logged +
 * ignored) so one bad subscriber cannot break another.
 *
 * Sticky semantics for `DeviceRegistered`, `DeviceRegistrationFailed`, and
 * the push-token pair: the most-recent event is buffered when no listener
 * is attached at emit time, and replayed once on the next listener attach.
 *
 * No replay for `NetworkStateChanged`, `PushTokenRefreshed` or
 * `PushNotificationReceivedPayload`.
 */
class TelemetryEmitter {
    /**
     * Copy-on-write lists let `emit` iterate a snapshot, so a callback that adds a listener or
     * calls its own remover during dispatch causes no ConcurrentModificationException. The change
     * only takes effect from the next emit.
     */
    private val deviceRegisteredListeners =
        CopyOnWriteArrayList<(TelemetryEvent.DeviceRegistered) -> Unit>()
    private val deviceRegistrationFailedListeners =
        CopyOnWriteArrayList<(TelemetryEvent.DeviceRegistrationFailed) -> Unit>()
    private val networkStateChangedListeners =
        CopyOnWriteArrayList<(TelemetryEvent.NetworkStateChanged) -> Unit>()
    private val pushTokenRegisteredListeners =
        CopyOnWriteArrayList<(TelemetryEvent.PushTokenRegistered) -> Unit>()
    private val pushTokenRegistrationFailedListeners =
        CopyOnWriteArrayList<(TelemetryEvent.PushTokenRegistrationFailed) -> Unit>()
    private val pushTokenRefreshedListeners =
        CopyOnWriteArrayList<(TelemetryEvent.PushTokenRefreshed) -> Unit>()
    private val pushNotificationReceivedListeners =
        CopyOnWriteArrayList<(PushNotificationReceivedPayload) -> Unit>()

    // Most recent sticky event per type, held until the next listener attaches.
    private val bufferedDeviceRegistered = AtomicReference<TelemetryEvent.DeviceRegistered?>(null)
    private val bufferedDeviceRegistrationFailed = AtomicReference<TelemetryEvent.DeviceRegistrationFailed?>(null)
    private val bufferedPushTokenRegistered = AtomicReference<TelemetryEvent.PushTokenRegistered?>(null)
    private val bufferedPushTokenRegistrationFailed = AtomicReference<TelemetryEvent.PushTokenRegistrationFailed?>(null)

    /**
     * `getAndSet(null)` hands the buffered event to exactly one caller, so only the first listener
     * attached after a buffered emit gets the replay. The replay runs synchronously, before this
     * method returns. The returned remover can be called repeatedly, since later calls find
     * nothing to remove.
     */
    fun addDeviceRegisteredListener(listener: (TelemetryEvent.DeviceRegistered) -> Unit): () -> Unit {
        val buffered = bufferedDeviceRegistered.getAndSet(null)
        deviceRegisteredListeners.add(listener)
        if (buffered != null) {
            // A throwing replay is logged by message only, without a stack trace, and the listener
            // stays registered.
            runCatching { listener(buffered) }.onFailure {
                Log.w(TAG, "buffered deviceRegistered listener threw: ${it.message}")
            }
        }
        return { deviceRegisteredListeners.remove(listener) }
    }

    /**
     * When no one is listening, `set` overwrites the buffer, so only the latest event survives.
     * For example, emitting A and then B with no listeners means the next attach receives only B.
     */
    fun emit(event: TelemetryEvent.DeviceRegistered) {
        if (deviceRegisteredListeners.isEmpty()) {
            bufferedDeviceRegistered.set(event)
        } else {
            // Clearing the buffer here stops an older unheard event from being replayed to a
            // listener that attaches after this newer event was already delivered.
            bufferedDeviceRegistered.set(null)
            for (listener in deviceRegisteredListeners) {
                // `runCatching` catches any Throwable, including Errors, so later listeners still
                // run after one fails.
                runCatching { listener(event) }.onFailure {
                    Log.w(TAG, "deviceRegistered listener threw: ${it.message}")
                }
            }
        }
    }

    /**
     * Same single-slot replay as device registration, with its own buffer, so a pending success
     * and a pending failure can both wait and be replayed independently.
     */
    fun addDeviceRegistrationFailedListener(listener: (TelemetryEvent.DeviceRegistrationFailed) -> Unit): () -> Unit {
        val buffered = bufferedDeviceRegistrationFailed.getAndSet(null)
        deviceRegistrationFailedListeners.add(listener)
        if (buffered != null) {
            runCatching { listener(buffered) }.onFailure {
                Log.w(TAG, "buffered deviceRegistrationFailed listener threw: ${it.message}")
            }
        }
        return { deviceRegistrationFailedListeners.remove(listener) }
    }

    /**
     * Buffers when empty, otherwise clears the buffer and dispatches to every listener in
     * registration order, as for device registration.
     */
    fun emit(event: TelemetryEvent.DeviceRegistrationFailed) {
        if (deviceRegistrationFailedListeners.isEmpty()) {
            bufferedDeviceRegistrationFailed.set(event)
        } else {
            bufferedDeviceRegistrationFailed.set(null)
            for (listener in deviceRegistrationFailedListeners) {
                runCatching { listener(event) }.onFailure {
                    Log.w(TAG, "deviceRegistrationFailed listener threw: ${it.message}")
                }
            }
        }
    }

    /**
     * There is no buffer for this type, so network changes emitted before any listener attaches
     * are lost.
     */
    fun addNetworkStateChangedListener(listener: (TelemetryEvent.NetworkStateChanged) -> Unit): () -> Unit {
        networkStateChangedListeners.add(listener)
        return { networkStateChangedListeners.remove(listener) }
    }

    /**
     * If the list is empty, the loop simply does nothing and the event is dropped.
     */
    fun emit(event: TelemetryEvent.NetworkStateChanged) {
        for (listener in networkStateChangedListeners) {
            runCatching { listener(event) }.onFailure {
                Log.w(TAG, "networkStateChanged listener threw: ${it.message}")
            }
        }
    }

    /**
     * Same take-then-replay pattern, applied to the push-token success event.
     */
    fun addPushTokenRegisteredListener(listener: (TelemetryEvent.PushTokenRegistered) -> Unit): () -> Unit {
        val buffered = bufferedPushTokenRegistered.getAndSet(null)
        pushTokenRegisteredListeners.add(listener)
        if (buffered != null) {
            runCatching { listener(buffered) }.onFailure {
                Log.w(TAG, "buffered pushTokenRegistered listener threw: ${it.message}")
            }
        }
        return { pushTokenRegisteredListeners.remove(listener) }
    }

    /**
     * The buffer holds one slot, so a later token event replaces an unheard earlier one.
     */
    fun emit(event: TelemetryEvent.PushTokenRegistered) {
        if (pushTokenRegisteredListeners.isEmpty()) {
            bufferedPushTokenRegistered.set(event)
        } else {
            bufferedPushTokenRegistered.set(null)
            for (listener in pushTokenRegisteredListeners) {
                runCatching { listener(event) }.onFailure {
                    Log.w(TAG, "pushTokenRegistered listener threw: ${it.message}")
                }
            }
        }
    }

    /**
     * Same take-then-replay pattern, applied to push-token registration failures.
     */
    fun addPushTokenRegistrationFailedListener(listener: (TelemetryEvent.PushTokenRegistrationFailed) -> Unit): () -> Unit {
        val buffered = bufferedPushTokenRegistrationFailed.getAndSet(null)
        pushTokenRegistrationFailedListeners.add(listener)
        if (buffered != null) {
            runCatching { listener(buffered) }.onFailure {
                Log.w(TAG, "buffered pushTokenRegistrationFailed listener threw: ${it.message}")
            }
        }
        return { pushTokenRegistrationFailedListeners.remove(listener) }
    }

    fun emit(event: TelemetryEvent.PushTokenRegistrationFailed) {
        if (pushTokenRegistrationFailedListeners.isEmpty()) {
            bufferedPushTokenRegistrationFailed.set(event)
        } else {
            bufferedPushTokenRegistrationFailed.set(null)
            for (listener in pushTokenRegistrationFailedListeners) {
                runCatching { listener(event) }.onFailure {
                    Log.w(TAG, "pushTokenRegistrationFailed listener threw: ${it.message}")
                }
            }
        }
    }

    /**
     * Refresh events are never buffered, so only listeners already attached at emit time receive
     * them.
     */
    fun addPushTokenRefreshListener(listener: (TelemetryEvent.PushTokenRefreshed) -> Unit): () -> Unit {
        pushTokenRefreshedListeners.add(listener)
        return { pushTokenRefreshedListeners.remove(listener) }
    }

    fun emit(event: TelemetryEvent.PushTokenRefreshed) {
        for (listener in pushTokenRefreshedListeners) {
            runCatching { listener(event) }.onFailure {
                Log.w(TAG, "pushTokenRefreshed listener threw: ${it.message}")
            }
        }
    }

    /**
     * The payload type comes from the public package rather than `TelemetryEvent`, but dispatch
     * follows the same rules: no buffer and per-listener error isolation.
     */
    fun addPushNotificationReceivedListener(listener: (PushNotificationReceivedPayload) -> Unit): () -> Unit {
        pushNotificationReceivedListeners.add(listener)
        return { pushNotificationReceivedListeners.remove(listener) }
    }

    fun emit(event: PushNotificationReceivedPayload) {
        for (listener in pushNotificationReceivedListeners) {
            runCatching { listener(event) }.onFailure {
                Log.w(TAG, "pushNotificationReceived listener threw: ${it.message}")
            }
        }
    }

    /** Test reset: drops all listeners and buffered events. */
    internal fun clearForTests() {
        deviceRegisteredListeners.clear()
        deviceRegistrationFailedListeners.clear()
        networkStateChangedListeners.clear()
        pushTokenRegisteredListeners.clear()
        pushTokenRegistrationFailedListeners.clear()
        pushTokenRefreshedListeners.clear()
        pushNotificationReceivedListeners.clear()
        // Buffers are cleared along with listeners, so an event left over from one test cannot be
        // replayed into the next test's first listener.
        bufferedDeviceRegistered.set(null)
        bufferedDeviceRegistrationFailed.set(null)
        bufferedPushTokenRegistered.set(null)
        bufferedPushTokenRegistrationFailed.set(null)
    }

    /**
     * Reads the buffer with `get` rather than `getAndSet`, so inspecting it in a test does not
     * consume the pending replay.
     */
    internal fun bufferedDeviceRegisteredForTests(): TelemetryEvent.DeviceRegistered? =
        bufferedDeviceRegistered.get()

    internal fun bufferedDeviceRegistrationFailedForTests(): TelemetryEvent.DeviceRegistrationFailed? =
        bufferedDeviceRegistrationFailed.get()

    /**
     * `TAG` is the Android log tag shared by every warning this class writes.
     */
    private companion object {
        private const val TAG = "Swan.Telemetry"
    }
}
