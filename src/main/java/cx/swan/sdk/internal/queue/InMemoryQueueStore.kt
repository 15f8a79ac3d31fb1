/*
 * Keeps queue rows in memory in a map keyed by row id, and moves each row between PENDING,
 * SENDING, FAILED and PRE_REG by replacing it with a changed copy. Every method except close holds
 * one ReentrantLock for its whole body, so each batch update is atomic. A sender claims rows with
 * moveToSending, then deletes, re-pends or fails those ids. SENDING rows that are too old can go
 * back to PENDING, and FAILED rows are either purged or revived by creation time.
 */
package cx.swan.sdk.internal.queue

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * In-memory queue store.
 *
 * Not persistent between app restarts.
 */
internal class InMemoryQueueStore : QueueStore {

    private val lock = ReentrantLock()

    private val rows = LinkedHashMap<String, QueueRow>()

    override fun insert(row: QueueRow) {
        // Inserting an existing id replaces that row but keeps its original position in the
        // LinkedHashMap.
        lock.withLock { rows[row.id] = row }
    }

    override fun moveToSending(limit: Int, now: Long): List<QueueRow> = lock.withLock {
        if (limit <= 0) return emptyList()
        // Orders by higher priority first, then older timestamp, then fewer retries. For example,
        // with priorities 2 and 1 and limit 1, only the priority-2 row is claimed.
        val selected =
            rows.values
                .asSequence()
                .filter { it.status == QueueStatus.PENDING }
                .sortedWith(
                    compareByDescending<QueueRow> { it.priority }
                        .thenBy { it.timestamp }
                        .thenBy { it.retryCount }
                )
                .take(limit)
                .toList()

        selected.forEach { row ->
            rows[row.id] = row.copy(status = QueueStatus.SENDING, lastAttemptAt = now)
        }
        // Returns the stored copies, so callers see SENDING and lastAttemptAt = now.
        return selected.map { rows[it.id]!! }
    }

    override fun deleteByIds(ids: Collection<String>) = lock.withLock {
        ids.forEach { rows.remove(it) }
    }

    override fun markPending(ids: Collection<String>, newRetryCount: Int, now: Long) = lock.withLock {
        ids.forEach { id ->
            val row = rows[id] ?: return@forEach
            rows[id] = row.copy(
                retryCount = newRetryCount,
                status = QueueStatus.PENDING,
                lastAttemptAt = now,
            )
        }
    }

    override fun restorePending(ids: Collection<String>) = lock.withLock {
        ids.forEach { id ->
            val row = rows[id] ?: return@forEach
            // Unlike markPending, this keeps retryCount and lastAttemptAt unchanged.
            rows[id] = row.copy(status = QueueStatus.PENDING)
        }
    }

    override fun markFailed(ids: Collection<String>, newRetryCount: Int, now: Long) = lock.withLock {
        ids.forEach { id ->
            val row = rows[id] ?: return@forEach
            rows[id] = row.copy(
                retryCount = newRetryCount,
                status = QueueStatus.FAILED,
                lastAttemptAt = now,
            )
        }
    }

    override fun countPending(): Int = lock.withLock {
        rows.values.count { it.status == QueueStatus.PENDING }
    }

    override fun enforcePendingLimit(maxSize: Int): Int = lock.withLock {
        val pendings =
            rows.values
                .filter { it.status == QueueStatus.PENDING }
                .sortedBy { it.timestamp }
        // With 7 pending rows and maxSize 5, excess is 2. The two oldest rows by timestamp are
        // removed and 2 is returned.
        val excess = pendings.size - maxSize
        if (excess <= 0) return 0

        for (i in 0 until excess) {
            rows.remove(pendings[i].id)
        }
        return excess
    }

    override fun recoverStaleSending(olderThanMs: Long): Int = lock.withLock {
        var count = 0
        // filter copies the matches into a list before any writes, so replacing map values during
        // forEach is allowed. A null lastAttemptAt counts as 0.
        rows.values
            .filter { it.status == QueueStatus.SENDING && (it.lastAttemptAt ?: 0L) < olderThanMs }
            .forEach { row ->
                rows[row.id] = row.copy(status = QueueStatus.PENDING)
                count++
            }
        return count
    }

    override fun deleteFailedBefore(olderThanMs: Long): Int = lock.withLock {
        // The cutoff uses createdAt, not lastAttemptAt.
        val toDelete =
            rows.values
                .filter { it.status == QueueStatus.FAILED && it.createdAt < olderThanMs }
                .map { it.id }
        toDelete.forEach { rows.remove(it) }
        return toDelete.size
    }

    override fun promoteFailedToPending(notOlderThanMs: Long): Int = lock.withLock {
        var count = 0
        // This uses the complement of deleteFailedBefore's cutoff. Revived rows restart at
        // retryCount 0.
        rows.values
            .filter { it.status == QueueStatus.FAILED && it.createdAt >= notOlderThanMs }
            .forEach { row ->
                rows[row.id] = row.copy(status = QueueStatus.PENDING, retryCount = 0)
                count++
            }
        return count
    }

    override fun drainPreRegistration(): List<QueueRow> = lock.withLock {
        // Removes the PRE_REG rows and returns them oldest first.
        val drained =
            rows.values
                .filter { it.status == QueueStatus.PRE_REG }
                .sortedBy { it.timestamp }
        drained.forEach { rows.remove(it.id) }
        return drained
    }

    override fun selectAll(): List<QueueRow> = lock.withLock {
        // Returns a copied list that callers can use outside the lock.
        rows.values.toList()
    }

    override fun deleteAll() = lock.withLock { rows.clear() }

    override fun close() = Unit
}
