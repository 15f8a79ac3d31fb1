package cx.swan.sdk.internal.queue

/** One queued event row. */
internal data class QueueRow(
    val id: String,
    val eventName: String,
    val eventDataJson: String,
    val timestamp: Long,
    val priority: Int,
    val retryCount: Int,
    val status: QueueStatus,
    val createdAt: Long,
    val lastAttemptAt: Long? = null,
)
