package cx.swan.sdk

import android.util.Log

import cx.swan.sdk.internal.events.EventTracker
import cx.swan.sdk.internal.queue.DurableEventQueue

/**
 * Re-promotes events the queue marked as failed back to pending, and
 * kicks a flush when any were promoted. Failures are logged, never
 * rethrown.
 */
internal class PromoteFailedEvents(
    private val durableQueue: DurableEventQueue,
    private val tracker: EventTracker,
) {
    suspend operator fun invoke() {
        runCatching {
            val promoted = durableQueue.promoteFailedToPending()
            // A zero count skips the flush entirely. An exception thrown by the flush itself is
            // caught by the same runCatching and only logged.
            if (promoted > 0) {
                // Flush right away when anything was promoted.
                tracker.flush()
            }
        }.onFailure { error ->
            Log.w("Swan", "Failed-event re-promotion failed: ${error.message}")
        }
    }
}
