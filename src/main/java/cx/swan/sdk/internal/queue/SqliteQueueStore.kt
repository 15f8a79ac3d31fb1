/*
 * Keeps queued events in one SQLite table and moves each row between statuses. Pending rows are
 * claimed in batches as sending, then deleted, set back to pending or marked failed; failed rows
 * are later deleted or promoted by creation time, and pre-registration rows are drained in one
 * step. Instances come only from fromContext, and every access goes through the private Helper's
 * writable database. Each store method except close runs inside safeRead or safeWrite, so a SQLite
 * error becomes a log line plus a fallback value.
 */
package cx.swan.sdk.internal.queue

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * SQLite-backed [QueueStore].
 *
 * **Self-healing model.** Every method catches `SQLiteDatabaseCorruptException`
 * + `SQLiteException`, logs a warning and returns safe defaults (`0`, empty
 * list) so the caller never crashes.
 */
internal class SqliteQueueStore private constructor(
    private val helper: SQLiteOpenHelper,
) : QueueStore {

    /**
     * A getter, not a cached field: each use asks the helper, which opens or creates the file on
     * first use, so open failures also happen inside the safeRead and safeWrite blocks.
     */
    private val db: SQLiteDatabase get() = helper.writableDatabase

    /**
     * SQLiteDatabaseCorruptException extends SQLiteException, so it is caught first to get its own
     * message; the result is either the block's value or fallback, never partial data.
     */
    private inline fun <T> safeRead(fallback: T, block: () -> T): T = try {
        block()
    } catch (e: SQLiteDatabaseCorruptException) {
        Log.w(TAG, "SQLite corruption on read: ${e.message}"); fallback
    } catch (e: SQLiteException) {
        Log.w(TAG, "SQLite error on read: ${e.message}"); fallback
    }

    /**
     * Write counterpart of safeRead: failures are logged and dropped, so callers cannot tell a
     * failed write from a successful one.
     */
    private inline fun safeWrite(block: () -> Unit) {
        try { block() } catch (e: SQLiteDatabaseCorruptException) {
            Log.w(TAG, "SQLite corruption on write: ${e.message}")
        } catch (e: SQLiteException) {
            Log.w(TAG, "SQLite error on write: ${e.message}")
        }
    }

    // ─── Writes ───────────────────────────────────────────────────────────

    override fun insert(row: QueueRow) = safeWrite {
        // Any property the caller sets is written, including status and retryCount, so reinserting
        // a row also resets its state.
        val values = ContentValues().apply {
            put(COL_ID, row.id)
            put(COL_EVENT_NAME, row.eventName)
            put(COL_EVENT_DATA, row.eventDataJson)
            put(COL_TIMESTAMP, row.timestamp)
            put(COL_PRIORITY, row.priority)
            put(COL_RETRY_COUNT, row.retryCount)
            put(COL_STATUS, row.status.wire)
            put(COL_CREATED_AT, row.createdAt)
            // A null attempt time leaves the column out, and because the column has no default it
            // reads back as NULL through toRow.
            row.lastAttemptAt?.let { put(COL_LAST_ATTEMPT_AT, it) }
        }
        // CONFLICT_REPLACE makes id the identity: inserting an existing id swaps the whole row
        // instead of failing or duplicating.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Flip up to [limit] pending rows to `sending` inside one transaction and
     * return them. Order: priority DESC → timestamp ASC → retryCount ASC.
     */
    override fun moveToSending(limit: Int, now: Long): List<QueueRow> = safeRead(emptyList()) {
        // A zero or negative limit never touches the database.
        if (limit <= 0) return@safeRead emptyList<QueueRow>()
        val out = ArrayList<QueueRow>(limit)
        // The select and the status update share one transaction, so two batches cannot both claim
        // a row; if anything throws, endTransaction rolls back without setTransactionSuccessful
        // and safeRead returns an empty list rather than the partly filled one.
        db.beginTransaction()
        try {
            val ids = ArrayList<String>(limit)
            // Example with limit 2 and pending rows A(priority 1, ts 5), B(2, 9), C(2, 3):
            // priority puts B and C first, timestamp orders C before B, so the result is [C, B].
            db.query(
                TABLE, COLS,
                "$COL_STATUS = ?", arrayOf(QueueStatus.PENDING.wire),
                null, null,
                "$COL_PRIORITY DESC, $COL_TIMESTAMP ASC, $COL_RETRY_COUNT ASC",
                limit.toString(),
            ).use { c ->
                while (c.moveToNext()) {
                    // The returned copies already carry the values the update below writes, so
                    // callers see the rows as stored.
                    val r = c.toRow().copy(status = QueueStatus.SENDING, lastAttemptAt = now)
                    out.add(r); ids.add(r.id)
                }
            }
            if (ids.isNotEmpty()) {
                // One ? per id keeps the ids as bound arguments instead of text in the SQL.
                val placeholders = ids.joinToString(",") { "?" }
                val values = ContentValues().apply {
                    put(COL_STATUS, QueueStatus.SENDING.wire)
                    put(COL_LAST_ATTEMPT_AT, now)
                }
                db.update(TABLE, values, "$COL_ID IN ($placeholders)", ids.toTypedArray())
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        out
    }

    override fun deleteByIds(ids: Collection<String>) = safeWrite {
        // Empty input returns before any SQL is built or the database is opened.
        if (ids.isEmpty()) return@safeWrite
        val placeholders = ids.joinToString(",") { "?" }
        db.delete(TABLE, "$COL_ID IN ($placeholders)", ids.toTypedArray())
    }

    /**
     * Every listed row gets the same newRetryCount, so the caller works out the count for the
     * batch.
     */
    override fun markPending(ids: Collection<String>, newRetryCount: Int, now: Long) = safeWrite {
        if (ids.isEmpty()) return@safeWrite
        val placeholders = ids.joinToString(",") { "?" }
        val values = ContentValues().apply {
            put(COL_STATUS, QueueStatus.PENDING.wire)
            put(COL_RETRY_COUNT, newRetryCount)
            put(COL_LAST_ATTEMPT_AT, now)
        }
        db.update(TABLE, values, "$COL_ID IN ($placeholders)", ids.toTypedArray())
    }

    /** Sets the rows back to PENDING without touching retryCount. */
    override fun restorePending(ids: Collection<String>) = safeWrite {
        // lastAttemptAt is also left as it was.
        if (ids.isEmpty()) return@safeWrite
        val placeholders = ids.joinToString(",") { "?" }
        val values = ContentValues().apply { put(COL_STATUS, QueueStatus.PENDING.wire) }
        db.update(TABLE, values, "$COL_ID IN ($placeholders)", ids.toTypedArray())
    }

    /**
     * Failed rows stay in the table until deleteFailedBefore or promoteFailedToPending picks them
     * up by createdAt.
     */
    override fun markFailed(ids: Collection<String>, newRetryCount: Int, now: Long) = safeWrite {
        if (ids.isEmpty()) return@safeWrite
        val placeholders = ids.joinToString(",") { "?" }
        val values = ContentValues().apply {
            put(COL_STATUS, QueueStatus.FAILED.wire)
            put(COL_RETRY_COUNT, newRetryCount)
            put(COL_LAST_ATTEMPT_AT, now)
        }
        db.update(TABLE, values, "$COL_ID IN ($placeholders)", ids.toTypedArray())
    }

    // ─── Counts / integrity ───────────────────────────────────────────────

    override fun countPending(): Int = safeRead(0) {
        // Only pending rows count; sending, failed and pre-registration rows are excluded.
        db.rawQuery(
            "SELECT COUNT(*) FROM $TABLE WHERE $COL_STATUS = ?",
            arrayOf(QueueStatus.PENDING.wire),
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    /** Drop oldest pending rows (by `timestamp ASC`) if count > [maxSize]. */
    override fun enforcePendingLimit(maxSize: Int): Int = safeRead(0) {
        // The SQL works out the excess directly: 105 pending rows with maxSize 100 give 5, and 90
        // rows give 0.
        val count = db.rawQuery(
            "SELECT MAX(0, COUNT(*) - ?) FROM $TABLE WHERE $COL_STATUS = ?",
            arrayOf(maxSize.toString(), QueueStatus.PENDING.wire),
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        if (count <= 0) return@safeRead 0

        val toDelete = ArrayList<String>(count)
        // Picks the excess rows by timestamp alone, so priority has no bearing on which rows are
        // dropped.
        db.query(
            TABLE, arrayOf(COL_ID),
            "$COL_STATUS = ?", arrayOf(QueueStatus.PENDING.wire),
            null, null, "$COL_TIMESTAMP ASC",
            count.toString(),
        ).use { c ->
            while (c.moveToNext()) toDelete.add(c.getString(0))
        }
        // The delete runs as its own safeWrite call, outside any transaction with the select
        // above.
        if (toDelete.isNotEmpty()) deleteByIds(toDelete)
        // Returns how many ids were selected for deletion.
        toDelete.size
    }

    /**
     * olderThanMs is a point in time compared with lastAttemptAt, not a duration; rows with a NULL
     * attempt time never match, and retryCount is kept. Returns the number of rows updated.
     */
    override fun recoverStaleSending(olderThanMs: Long): Int = safeRead(0) {
        val values = ContentValues().apply { put(COL_STATUS, QueueStatus.PENDING.wire) }
        db.update(TABLE, values,
            "$COL_STATUS = ? AND $COL_LAST_ATTEMPT_AT < ?",
            arrayOf(QueueStatus.SENDING.wire, olderThanMs.toString()))
    }

    /**
     * Age here is measured from createdAt, not from the last attempt.
     */
    override fun deleteFailedBefore(olderThanMs: Long): Int = safeRead(0) {
        db.delete(TABLE, "$COL_STATUS = ? AND $COL_CREATED_AT < ?",
            arrayOf(QueueStatus.FAILED.wire, olderThanMs.toString()))
    }

    /**
     * Promote `failed` rows younger than [notOlderThanMs] back to `pending`
     * with `retryCount = 0`. Returns rows promoted; `0` on a corrupt DB.
     */
    override fun promoteFailedToPending(notOlderThanMs: Long): Int = safeRead(0) {
        // Uses >= where deleteFailedBefore uses <, so with one shared cutoff of 1000 a failed row
        // created at 999 is deleted and one created at 1000 is promoted.
        val values = ContentValues().apply {
            put(COL_STATUS, QueueStatus.PENDING.wire)
            put(COL_RETRY_COUNT, 0)
        }
        db.update(TABLE, values,
            "$COL_STATUS = ? AND $COL_CREATED_AT >= ?",
            arrayOf(QueueStatus.FAILED.wire, notOlderThanMs.toString()))
    }

    /**
     * Reads every pre-registration row oldest first and deletes them in the same transaction, so
     * the returned list is the only copy; on an error the rollback keeps the rows and the result
     * is empty.
     */
    override fun drainPreRegistration(): List<QueueRow> = safeRead(emptyList()) {
        val out = ArrayList<QueueRow>()
        db.beginTransaction()
        try {
            db.query(TABLE, COLS,
                "$COL_STATUS = ?", arrayOf(QueueStatus.PRE_REG.wire),
                null, null, "$COL_TIMESTAMP ASC", null,
            ).use { c -> while (c.moveToNext()) out.add(c.toRow()) }
            if (out.isNotEmpty()) {
                db.delete(TABLE, "$COL_STATUS = ?", arrayOf(QueueStatus.PRE_REG.wire))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        out
    }

    /**
     * Returns rows of every status, oldest created first, loading the whole table into memory.
     */
    override fun selectAll(): List<QueueRow> = safeRead(emptyList()) {
        val out = ArrayList<QueueRow>()
        db.query(TABLE, COLS, null, null, null, null, "$COL_CREATED_AT ASC")
            .use { c -> while (c.moveToNext()) out.add(c.toRow()) }
        out
    }

    /**
     * Removes every row whatever its status.
     */
    override fun deleteAll() = safeWrite { db.delete(TABLE, null, null) }

    /**
     * Not wrapped, so an exception from the helper reaches the caller.
     */
    override fun close() { helper.close() }

    // ─── Row mapper ───────────────────────────────────────────────────────

    private fun Cursor.toRow(): QueueRow {
        // Columns are found by name, so the cursor must include all nine columns in any order, as
        // queries using COLS do.
        val lastAttemptIdx = getColumnIndexOrThrow(COL_LAST_ATTEMPT_AT)
        return QueueRow(
            id = getString(getColumnIndexOrThrow(COL_ID)),
            eventName = getString(getColumnIndexOrThrow(COL_EVENT_NAME)),
            eventDataJson = getString(getColumnIndexOrThrow(COL_EVENT_DATA)),
            timestamp = getLong(getColumnIndexOrThrow(COL_TIMESTAMP)),
            priority = getInt(getColumnIndexOrThrow(COL_PRIORITY)),
            retryCount = getInt(getColumnIndexOrThrow(COL_RETRY_COUNT)),
            status = QueueStatus.fromWire(getString(getColumnIndexOrThrow(COL_STATUS))),
            createdAt = getLong(getColumnIndexOrThrow(COL_CREATED_AT)),
            lastAttemptAt = if (isNull(lastAttemptIdx)) null else getLong(lastAttemptIdx),
        )
    }

    /**
     * Works only with the application context given by fromContext.
     */
    private class Helper(context: Context, dbName: String) :
        SQLiteOpenHelper(context, dbName, null, DB_VERSION) {

        /**
         * Runs once when the file is first created; IF NOT EXISTS lets the statements run again
         * without error.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE_SQL)
            // Nearly every query filters on status, which is what this index serves.
            db.execSQL(CREATE_IDX_STATUS_SQL)
            db.execSQL(CREATE_IDX_PRIORITY_SQL)
            db.execSQL(CREATE_IDX_TIMESTAMP_SQL)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // No migrations: the schema is at version 1.
        }
    }

    companion object {
        private const val TAG = "Swan.SqliteQueue"
        private const val DB_VERSION = 1

        const val DEFAULT_DB_NAME = "swan_event_queue.db"
        const val TABLE = "EventQueue"
        const val COL_ID = "id"
        const val COL_EVENT_NAME = "eventName"
        const val COL_EVENT_DATA = "eventData"
        const val COL_TIMESTAMP = "timestamp"
        const val COL_PRIORITY = "priority"
        const val COL_RETRY_COUNT = "retryCount"
        const val COL_STATUS = "status"
        const val COL_CREATED_AT = "createdAt"
        const val COL_LAST_ATTEMPT_AT = "lastAttemptAt"

        /**
         * Projection for every query whose rows go through toRow.
         */
        private val COLS = arrayOf(
            COL_ID, COL_EVENT_NAME, COL_EVENT_DATA, COL_TIMESTAMP, COL_PRIORITY,
            COL_RETRY_COUNT, COL_STATUS, COL_CREATED_AT, COL_LAST_ATTEMPT_AT,
        )

        private const val CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS $TABLE (
                $COL_ID TEXT PRIMARY KEY,
                $COL_EVENT_NAME TEXT NOT NULL,
                $COL_EVENT_DATA TEXT NOT NULL,
                $COL_TIMESTAMP INTEGER NOT NULL,
                $COL_PRIORITY INTEGER NOT NULL DEFAULT 0,
                $COL_RETRY_COUNT INTEGER NOT NULL DEFAULT 0,
                $COL_STATUS TEXT NOT NULL DEFAULT 'pending',
                $COL_CREATED_AT INTEGER NOT NULL,
                $COL_LAST_ATTEMPT_AT INTEGER
            )
        """
        private const val CREATE_IDX_STATUS_SQL =
            "CREATE INDEX IF NOT EXISTS idx_status ON $TABLE($COL_STATUS)"
        private const val CREATE_IDX_PRIORITY_SQL =
            "CREATE INDEX IF NOT EXISTS idx_priority ON $TABLE($COL_PRIORITY DESC)"
        private const val CREATE_IDX_TIMESTAMP_SQL =
            "CREATE INDEX IF NOT EXISTS idx_timestamp ON $TABLE($COL_TIMESTAMP ASC)"

        /**
         * The private constructor makes this the only way to build a store; dbName lets separate
         * stores use separate files.
         */
        fun fromContext(
            context: Context,
            dbName: String = DEFAULT_DB_NAME,
        ): SqliteQueueStore =
            SqliteQueueStore(Helper(context.applicationContext, dbName))
    }
}
