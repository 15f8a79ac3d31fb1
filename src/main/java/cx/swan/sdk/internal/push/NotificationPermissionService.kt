package cx.swan.sdk.internal.push

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

// ─────────────────────────────────────────────────────────────────────────────
// NotificationPermissionService
//
// Handles POST_NOTIFICATIONS runtime permission on Android 13+ and emits
// lifecycle events to its listeners.
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Facade over the OS-level push permission questions:
 *
 *   • [hasNotificationPermission] — pure read, never prompts.
 *   • [requestNotificationPermission] — prompts the OS dialog (Android 13+)
 *     when possible and emits [PushLifecycleEvent.permissionGranted] /
 *     `permissionDenied` to every listener.
 *
 * Android 12 and earlier (no runtime permission model): both methods
 * defer to [SystemPermissionGate.areNotificationsEnabled].
 *
 * Listener contract:
 *   • Listeners are invoked synchronously on the caller's thread.
 *   • Listener registration is thread-safe via [CopyOnWriteArrayList].
 *   • Listener exceptions are caught and logged — one bad listener
 *     never aborts the delivery to peers.
 *
 * @property gate Platform-permission seam.
 *
 * @internal
 */
internal class NotificationPermissionService(
    private val gate: SystemPermissionGate,
) {

    private val listeners = CopyOnWriteArrayList<(PushLifecycleEvent) -> Unit>()

    /**
     * Registers a listener that fires on every permission-resolution event.
     * Returns an unsubscribe closure. Listeners receive only events; full
     * snapshot state isn't included — re-query with [hasNotificationPermission]
     * if needed.
     */
    fun addListener(listener: (PushLifecycleEvent) -> Unit): () -> Unit {
        listeners.add(listener)
        return { listeners.remove(listener) }
    }

    // ---------------------- Public permission API ---------------------------

    /**
     * Returns whether notifications are currently enabled for the app.
     * Pure read — never touches the OS prompt.
     */
    fun hasNotificationPermission(): Boolean = gate.areNotificationsEnabled()

    /**
     * Requests notification permission. On Android 13+:
     *   • Already enabled → `true`.
     *   • Otherwise → prompts through the gate if it can show the OS
     *     dialog; if it can't, the permission is treated as denied.
     *
     * On Android 12 and earlier:
     *   • Defers to [SystemPermissionGate.areNotificationsEnabled].
     *
     * Emits the event matching the result to every listener.
     *
     * @return `true` iff permission was granted after the request
     *   resolved.
     */
    suspend fun requestNotificationPermission(): Boolean {
        val granted = decideAndPrompt()
        // Emits on every call, including the already-enabled short-circuit, so listeners may see
        // repeated permissionGranted events.
        emit(if (granted) PushLifecycleEvent.permissionGranted else PushLifecycleEvent.permissionDenied)
        return granted
    }

    // ---------------------- Internal helpers --------------------------------

    private suspend fun decideAndPrompt(): Boolean {
        // The enabled check runs before canRequestRuntimePermission, so an already-enabled app
        // returns true even with no Activity tracked.
        if (gate.apiLevel() < ANDROID_13) {
            // No runtime permission model before Android 13.
            return gate.areNotificationsEnabled()
        }

        // Short-circuit if the OS already says yes.
        if (gate.areNotificationsEnabled()) return true

        if (!gate.canRequestRuntimePermission()) {
            Log.w(
                TAG,
                "requestNotificationPermission() called without an Activity context; " +
                    "cannot show OS dialog. Returning current state (denied).",
            )
            // This is reported and emitted as permissionDenied even though the user was never
            // asked.
            return false
        }

        return gate.requestPostNotifications()
    }

    private fun emit(event: PushLifecycleEvent) {
        // Walks a snapshot of the list, so listeners removed during delivery still receive this
        // event.
        listeners.forEach { listener ->
            try {
                listener(event)
            } catch (t: Throwable) {
                Log.w(TAG, "Push lifecycle listener threw: ${t.message}")
            }
        }
    }

    private companion object {
        private const val TAG = "Swan.NotifPermission"
        private const val ANDROID_13 = 33
    }
}
