package cx.swan.sdk

import cx.swan.sdk.internal.events.EventTracker
import cx.swan.sdk.internal.wire.EventBatchResponse

/**
 * Runs a single tracker flush and returns its response.
 */
internal class FlushBlockingForTests(private val internals: Swan.Internals) {
    /**
     * Suspends until the flush finishes; any exception from flush reaches the caller unchanged.
     */
    suspend operator fun invoke(): EventBatchResponse? = internals.tracker.flush()
}
