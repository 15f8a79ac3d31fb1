package cx.swan.sdk.internal.push.templates.common

import android.content.Context
import android.content.SharedPreferences
import cx.swan.sdk.internal.SwanLogger
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Persists notification state to SharedPreferences as JSON, keyed by
 * notification ID, with an in-memory layer in front.
 */
internal object NotificationStateManager {

  private const val TAG = "Swan.NotifState"
  private const val PREFS_NAME = "swan_notification_state"

  /** In-memory layer of recently-accessed states keyed by notification ID. */
  private val memoryCache = ConcurrentHashMap<Int, JSONObject>()

  /**
   * The application context makes every caller's context resolve to the same preferences file.
   */
  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  /**
   * Save notification state to SharedPreferences and cache in memory.
   *
   * @param context Context used to reach the preferences.
   * @param notificationId The notification ID.
   * @param state JSON object containing all state to persist.
   */
  fun save(context: Context, notificationId: Int, state: JSONObject) {
    // The memory layer is updated before the write, so get() returns this state in-process even if
    // persisting fails. The object is stored as passed, so later mutation by the caller changes
    // the cached value but not the saved JSON.
    memoryCache[notificationId] = state
    try {
      // apply() writes to disk asynchronously, so disk errors never reach this catch.
      prefs(context).edit()
        .putString(notificationId.toString(), state.toString())
        .apply()
    } catch (e: Exception) {
      SwanLogger.w(TAG, "Failed to persist state for notification $notificationId: ${e.message}")
    }
  }

  /**
   * Load notification state, returning cached or persisted JSON.
   *
   * @param context Context used to reach the preferences.
   * @param notificationId The notification ID.
   * @return State JSON object, or null if no state exists or it cannot be read.
   */
  fun get(context: Context, notificationId: Int): JSONObject? {
    // Memory wins over the stored copy whenever both exist.
    memoryCache[notificationId]?.let { return it }
    return try {
      // Unparseable JSON lands in the catch and returns null, and the bad entry stays stored. A
      // successful parse is cached, so later calls skip parsing.
      prefs(context).getString(notificationId.toString(), null)
        ?.let { JSONObject(it).also { parsed -> memoryCache[notificationId] = parsed } }
    } catch (e: Exception) {
      SwanLogger.w(TAG, "Failed to read state for notification $notificationId: ${e.message}")
      null
    }
  }

  /**
   * Remove persisted and in-memory state for a notification.
   */
  fun remove(context: Context, notificationId: Int) {
    // Memory is dropped first, so get() stops returning the state even if the stored removal
    // fails.
    memoryCache.remove(notificationId)
    try {
      prefs(context).edit()
        .remove(notificationId.toString())
        .apply()
    } catch (e: Exception) {
      SwanLogger.w(TAG, "Failed to remove state for notification $notificationId: ${e.message}")
    }
  }

  // -- Test helpers --

  /** Remove all persisted and in-memory state. Visible for unit tests. */
  internal fun clearAll(context: Context) {
    memoryCache.clear()
    try {
      // Wipes every notification's entry in this preferences file, not just one ID.
      prefs(context).edit().clear().apply()
    } catch (_: Exception) {}
  }

  /** Clear in-memory cache only (simulates process death). Visible for unit tests. */
  internal fun clearMemoryForTests() {
    memoryCache.clear()
  }
}
