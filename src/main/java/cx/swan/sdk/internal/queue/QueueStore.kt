package cx.swan.sdk.internal.queue

internal interface QueueStore {
    fun insert(row: QueueRow)
    /**
     * Marks up to [limit] rows as `sending` and returns the rows that were relabelled.
     */
    fun moveToSending(limit: Int, now: Long): List<QueueRow>
    fun deleteByIds(ids: Collection<String>)
    /**
     * The caller passes the new retry count; the store takes it as given rather than incrementing
     * the stored value itself.
     */
    fun markPending(ids: Collection<String>, newRetryCount: Int, now: Long)
    /**
     * Takes no retry count or timestamp, unlike markPending and markFailed.
     */
    fun restorePending(ids: Collection<String>)
    fun markFailed(ids: Collection<String>, newRetryCount: Int, now: Long)
    fun countPending(): Int
    /**
     * Drop oldest pending events until the pending count is at or below [maxSize].
     * Returns rows deleted.
     */
    fun enforcePendingLimit(maxSize: Int): Int
    /** Reset rows stuck in `sending` longer than [olderThanMs] back to `pending`. */
    fun recoverStaleSending(olderThanMs: Long): Int
    /** Delete `failed` rows older than [olderThanMs]. Returns rows deleted. */
    fun deleteFailedBefore(olderThanMs: Long): Int
    /**
     * Promote `failed` rows back to `pending` based on [notOlderThanMs].
     *
     * Returns rows promoted.
     */
    fun promoteFailedToPending(notOlderThanMs: Long): Int
    /**
     * Consume the [QueueStatus.PRE_REG] rows: returns them and removes them from the queue.
     */
    fun drainPreRegistration(): List<QueueRow>
    fun selectAll(): List<QueueRow>
    /**
     * Removes rows of every status, unlike the status-scoped deletes above.
     */
    fun deleteAll()
    fun close()
}
