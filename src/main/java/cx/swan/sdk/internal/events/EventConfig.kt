package cx.swan.sdk.internal.events

/**
 * Configuration-driven event tuning parameters.
 *
 * All fields are immutable — construct a new instance to change config at runtime.
 *
 * Country/currency/businessUnit default to "".
 */
data class EventConfig(
    val batchSize: Int = DEFAULT_BATCH_SIZE,
    val flushIntervalMs: Long = DEFAULT_FLUSH_INTERVAL_MS,
    val maxQueueSize: Int = DEFAULT_MAX_QUEUE_SIZE,
    val maxRetries: Int = DEFAULT_MAX_RETRIES,
    val retryBaseDelayMs: Long = DEFAULT_RETRY_BASE_DELAY_MS,
    val queueCleanupDays: Int = DEFAULT_QUEUE_CLEANUP_DAYS,
    val country: String = "",
    val currency: String = "",
    val businessUnit: String = "",

    // ── Screen tracking ──
    val currentScreenName: String = ""
) {
    /**
     * These defaults apply whenever a caller omits the matching constructor argument.
     */
    companion object {
        const val DEFAULT_BATCH_SIZE          = 10
        /**
         * 30_000 ms is 30 seconds.
         */
        const val DEFAULT_FLUSH_INTERVAL_MS   = 30_000L
        const val DEFAULT_MAX_QUEUE_SIZE      = 5_000
        const val DEFAULT_MAX_RETRIES         = 3
        const val DEFAULT_RETRY_BASE_DELAY_MS = 2_000L
        /**
         * Counted in whole days, not milliseconds like the other timing defaults.
         */
        const val DEFAULT_QUEUE_CLEANUP_DAYS  = 7
    }
}
