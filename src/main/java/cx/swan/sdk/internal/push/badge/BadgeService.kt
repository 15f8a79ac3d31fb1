package cx.swan.sdk.internal.push.badge

import cx.swan.sdk.internal.SwanLogger
import cx.swan.sdk.internal.storage.KeyValueStore

/**
 * Tracks an integer "badge count" the SDK can stamp onto notifications
 * before display and surface back to the host app on demand. Persists the
 * value through a [KeyValueStore] under [KEY_BADGE_COUNT].
 *
 * The optional [BadgeChangeNotifier] callback receives every committed
 * count change — useful for hosts that want to surface the count in their
 * own UI without polling [currentCount].
 *
 * Threading: reads and writes are `@Synchronized` so concurrent updates
 * serialise the write-and-notify sequence.
 *
 * @param store        Persistence layer for the count.
 * @param notifier     Optional listener for count changes. Defaults to a
 *                     no-op.
 */
internal class BadgeService(
    private val store: KeyValueStore,
    private val notifier: BadgeChangeNotifier = noOpBadgeChangeNotifier,
) {

    /**
     * SDK-internal callback invoked on every committed badge-count change.
     */
    fun interface BadgeChangeNotifier {
        fun onBadgeCountChanged(count: Int)
    }

    /**
     * Returns the persisted badge count, or 0 when nothing is stored or the
     * stored value is not a valid integer.
     */
    @Synchronized
    internal fun getCount(): Int {
        val raw = store.getString(KEY_BADGE_COUNT) ?: return 0
        // A stored value that is not a number, or that overflows Int (for example "99999999999"),
        // reads as 0 instead of throwing.
        return raw.toIntOrNull() ?: 0
    }

    /**
     * Sets the persisted badge count to [count]. Negative values are coerced
     * to 0. Failures thrown by the notifier are logged and swallowed; the
     * operation always reports success.
     */
    @Synchronized
    internal fun setCount(count: Int): Boolean {
        // The clamped value, not the requested one, is both stored and handed to the notifier. So
        // setCount(-3) persists "0" and reports 0.
        val clamped = if (count < 0) 0 else count
        store.putString(KEY_BADGE_COUNT, clamped.toString())
        // The notifier runs after the write and while the lock is still held. A listener that
        // throws cannot undo the persisted count.
        runCatching { notifier.onBadgeCountChanged(clamped) }.onFailure {
            SwanLogger.w(TAG, "badge change notifier threw: ${it.message}")
        }
        // Reaching this line means putString returned normally. An exception from the store
        // propagates instead of producing false.
        return true
    }

    /**
     * Convenience accessor returning the current persisted count.
     */
    internal fun currentCount(): Int = getCount()

    companion object {
        private const val TAG = "Swan.Badge"

        /** SharedPreferences file name for badge state. */
        const val PREFS_NAME: String = "swan_badge_prefs"

        /** Key for the persisted integer count. */
        const val KEY_BADGE_COUNT: String = "swan_badge_count"
    }
}

/**
 * Default notifier used when callers don't supply one.
 * Kept internal so it doesn't leak into the public API.
 */
internal val noOpBadgeChangeNotifier: BadgeService.BadgeChangeNotifier =
    BadgeService.BadgeChangeNotifier { /* no-op */ }
