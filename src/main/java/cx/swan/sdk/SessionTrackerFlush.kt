package cx.swan.sdk

import android.util.Log
import cx.swan.sdk.internal.events.EventTracker

/**
 * Force-flushes the pending events of [tracker], logging a warning instead of
 * propagating any failure.
 */
internal suspend fun sessionTrackerFlush(tracker: EventTracker) {
    // Any Throwable, including errors, is logged and swallowed; callers never see failures.
    try {
        tracker.flush()
    } catch (e: Throwable) {
        Log.w("Swan", "SessionTracker force-flush failed: ${e.message}")
    }
}
