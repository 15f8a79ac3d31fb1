package cx.swan.sdk

import cx.swan.sdk.internal.events.EventTracker
import cx.swan.sdk.internal.identity.EnrichProfileService

/**
 * Flushes the event tracker, then the pending profile enrichment.
 */
internal class LogoutFlush(
    private val tracker: EventTracker,
    private val enrichProfileService: EnrichProfileService,
) {
    suspend operator fun invoke() {
        // These run in sequence, so if the tracker flush throws, the enrichment flush is skipped.
        tracker.flush()
        enrichProfileService.flush()
    }
}
