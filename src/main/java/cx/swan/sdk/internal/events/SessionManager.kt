package cx.swan.sdk.internal.events

import cx.swan.sdk.internal.storage.KeyValueStore
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Session manager.
 *
 * The session ID is a UUID that rotates after [SESSION_TIMEOUT_MS] of
 * inactivity. We persist the active session id and the last-active
 * timestamp so a process restart inside the timeout window keeps the
 * same session.
 *
 * **Synchronization**: [getId] holds an internal [ReentrantLock] for the
 * duration of the read-modify-write so two callers can't both decide
 * "rotate" and clobber each other (rotation race).
 */
class SessionManager(
    private val store: KeyValueStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val sessionTimeoutMs: Long = SESSION_TIMEOUT_MS,
) {
    private val lock = ReentrantLock()

    /** Returns the current session id (creating one if needed). */
    fun getId(): String = lock.withLock {
        val now = clock()
        val lastId = store.getString(KEY_SESSION_ID)
        val lastActive = store.getString(KEY_LAST_ACTIVE_TIME)?.toLongOrNull()
        // A missing id, a missing timestamp or a timestamp that is not a number forces a rotation.
        // If the stored time is later than now, the difference is negative and the id is kept.
        if (lastId != null && lastActive != null && now - lastActive < sessionTimeoutMs) {
            // Inside the window — keep using the same id.
            store.putString(KEY_LAST_ACTIVE_TIME, now.toString())
            return@withLock lastId
        }
        // Rotate.
        val newId = UUID.randomUUID().toString()
        // The id and its timestamp are written together under the lock, so a rotation always
        // starts a fresh inactivity window.
        store.putString(KEY_SESSION_ID, newId)
        store.putString(KEY_LAST_ACTIVE_TIME, now.toString())
        newId
    }

    companion object {
        /**
         * 20 × 60 × 1000 = 1,200,000 ms (20 minutes).
         */
        const val SESSION_TIMEOUT_MS: Long = 20L * 60L * 1000L
        const val KEY_SESSION_ID: String = "swanSessionId"
        const val KEY_LAST_ACTIVE_TIME: String = "swanSessionLastActiveTime"
    }
}
