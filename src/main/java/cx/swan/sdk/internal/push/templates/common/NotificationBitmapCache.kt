package cx.swan.sdk.internal.push.templates.common

import android.graphics.Bitmap
import cx.swan.sdk.internal.SwanLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory cache for decoded bitmaps used by rich notification templates.
 *
 * Bitmaps are cached per notification ID and URL, with multiple writers
 * supported (bulk insert plus single-bitmap updates).
 *
 * The cache is process-scoped (in-memory only).
 */
internal object NotificationBitmapCache {

  private const val TAG = "Swan.NotifBitmaps"

  /** notificationId -> (url -> bitmap). */
  private val cache = ConcurrentHashMap<Int, ConcurrentHashMap<String, Bitmap>>()

  /**
   * Store bitmaps for a batch of URLs.
   *
   * URLs and bitmaps are matched by position; empty URLs and null or
   * missing bitmaps are skipped.
   */
  fun putAll(notificationId: Int, urls: List<String>, bitmaps: List<Bitmap?>) {
    // Kotlin's getOrPut on a ConcurrentMap goes through putIfAbsent, so concurrent writers for one
    // ID end up sharing a single inner map.
    val innerMap = cache.getOrPut(notificationId) { ConcurrentHashMap() }
    var cached = 0
    urls.forEachIndexed { index, url ->
      val bitmap = bitmaps.getOrNull(index)
      // Extra urls beyond bitmaps.size get null from getOrNull and are skipped. Extra bitmaps are
      // ignored. For example, 3 urls with one empty log "Cached 2/3".
      if (url.isNotEmpty() && bitmap != null) {
        // A duplicate URL keeps the bitmap from its last position.
        innerMap[url] = bitmap
        cached++
      }
    }
    SwanLogger.d(TAG, "Cached $cached/${urls.size} bitmaps for notification $notificationId")
  }

  /**
   * Store a single bitmap for a URL.
   */
  fun put(notificationId: Int, url: String, bitmap: Bitmap) {
    // Unlike putAll, an empty URL is stored here.
    cache.getOrPut(notificationId) { ConcurrentHashMap() }[url] = bitmap
  }

  /**
   * Retrieve a single cached bitmap.
   *
   * @return The cached bitmap, or null if not found.
   */
  fun get(notificationId: Int, url: String): Bitmap? {
    return cache[notificationId]?.get(url)
  }

  /**
   * Retrieve all cached bitmaps for a list of URLs.
   *
   * Returns a list the same size as [urls], with null entries for URLs
   * that are not cached.
   */
  fun getAll(notificationId: Int, urls: List<String>): List<Bitmap?> {
    // The result always has urls.size entries, so callers can index it by position even when
    // nothing is cached.
    val innerMap = cache[notificationId] ?: return urls.map { null }
    return urls.map { innerMap[it] }
  }

  /**
   * Clear all cached bitmaps for the given notification.
   *
   * @param notificationId The notification whose cache should be cleared.
   */
  fun clear(notificationId: Int) {
    // Drops the whole inner map. An unknown ID is a silent no-op.
    val removed = cache.remove(notificationId)?.size ?: 0
    if (removed > 0) {
      SwanLogger.d(TAG, "Cleared $removed cached bitmaps for notification $notificationId")
    }
  }

  // -- Test helpers --

  /** Clear all notifications from the cache. Visible for unit tests. */
  internal fun clearAllForTests() {
    cache.clear()
  }

  /** Number of notification IDs with cached bitmaps. Visible for unit tests. */
  internal fun cachedNotificationCount(): Int = cache.size
}
