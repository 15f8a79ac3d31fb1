package cx.swan.sdk.internal.push.channels

import android.content.Context
import cx.swan.sdk.internal.SwanLogger

/**
 * Manages Android Notification Channels so notifications go through a
 * stable, named channel with consistent importance and sound settings.
 *
 * ### Predefined channels
 * - `swan_transactional` — Transactional (high importance)
 * - `swan_alerts`        — Alerts (high importance)
 * - `swan_promotional`   — Promotional (default importance)
 * - `swan_general`       — General (default importance)
 * - `swan_notifications` — Notifications (high importance)
 *
 * Call [ensurePredefinedChannels] early in application startup to ensure all
 * channels exist before the first notification arrives.
 *
 * @param host platform adapter — use [SystemNotificationChannelHost] in
 *             production.
 */
class NotificationChannelManager(private val host: NotificationChannelHost) {

    // ─── Public API ──────────────────────────────────────────────────────────

    /**
     * Creates any predefined channel that does not already exist on the
     * current device.  Existing channels are left untouched.
     *
     * No-op on Android API < 26.
     */
    fun ensurePredefinedChannels() {
        if (host.apiLevel() < ANDROID_O) {
            SwanLogger.d(TAG, "ensurePredefinedChannels skipped: apiLevel=${host.apiLevel()}")
            return
        }
        // Per-channel results are ignored. A channel that failed to create does not change the
        // count logged below, which is always the list size.
        PREDEFINED_CHANNELS.forEach { descriptor -> createInternal(descriptor) }
        SwanLogger.d(TAG, "predefined channels ensured (${PREDEFINED_CHANNELS.size})")
    }

    /**
     * Creates a custom [descriptor]-backed channel if it does not already
     * exist.  Returns the channel ID on success, or `null` if the channel
     * could not be created (API < 26 or host threw).
     *
     * @param descriptor the channel to create (or confirm existence).
     */
    fun createChannel(descriptor: NotificationChannelDescriptor): String? {
        // On API < 26 this returns null, the same value as a failed create. Callers cannot tell
        // the two cases apart from the return value.
        if (host.apiLevel() < ANDROID_O) return null
        return createInternal(descriptor)
    }

    /**
     * Deletes the channel with [channelId]. No-op on API < 26.
     *
     * Predefined channels are never deleted; the attempt logs a warning and
     * returns `false`.
     *
     * @param channelId identifier of the channel to remove.
     * @return `true` if the host reported a successful deletion.
     */
    fun deleteChannel(channelId: String): Boolean {
        if (host.apiLevel() < ANDROID_O) return false
        // Predefined IDs are guarded so the set created by ensurePredefinedChannels cannot be
        // removed through this manager.
        if (channelId in PREDEFINED_IDS) {
            SwanLogger.w(TAG, "refusing to delete predefined channel: $channelId")
            return false
        }
        // A host exception becomes false, the same result as a host that reports no deletion. The
        // log line is the only way to tell them apart.
        return runCatching { host.deleteChannel(channelId) }
            .onFailure { SwanLogger.w(TAG, "deleteChannel($channelId) failed: ${it.message}") }
            .getOrDefault(false)
    }

    // ─── Private helpers ─────────────────────────────────────────────────────

    /**
     * Idempotent create path used internally. Logs failures without
     * propagating them.
     *
     * @return the [NotificationChannelDescriptor.id] on success, else `null`.
     */
    private fun createInternal(descriptor: NotificationChannelDescriptor): String? = try {
        // An existing channel with the same ID counts as success even if its importance, name or
        // description differ from the descriptor. Its settings are never updated here.
        if (host.channelExists(descriptor.id)) {
            SwanLogger.d(TAG, "channel '${descriptor.id}' already exists, skipping create")
            descriptor.id
        } else {
            host.createChannel(descriptor)
            SwanLogger.d(TAG, "channel '${descriptor.id}' created (importance=${descriptor.importance})")
            descriptor.id
        }
    } catch (t: Throwable) {
        // Any Throwable is caught, including from channelExists. One failing channel yields null
        // rather than aborting ensurePredefinedChannels, so the remaining channels are still
        // attempted.
        SwanLogger.w(TAG, "createChannel('${descriptor.id}') failed: ${t.message}")
        null
    }

    // ─── Companion ───────────────────────────────────────────────────────────

    companion object {
        private const val TAG = "Swan.ChannelManager"

        /** API level that introduced `NotificationChannel`. */
        const val ANDROID_O: Int = 26

        /** Fallback channel ID used when no channel is specified. */
        const val DEFAULT_CHANNEL_ID: String = "swan_notifications"

        // ─── Predefined channel IDs ───────────────────────────────────────────

        /**
         * Predefined channel definitions registered by [ensurePredefinedChannels].
         *
         * Importance constants mirror [android.app.NotificationManager]:
         * - `IMPORTANCE_HIGH`    = 4  (sound + head-up)
         * - `IMPORTANCE_DEFAULT` = 3  (sound, no head-up)
         */
        internal val PREDEFINED_CHANNELS: List<NotificationChannelDescriptor> = listOf(
            NotificationChannelDescriptor(
                id = "swan_transactional",
                name = "Transactional",
                importance = 4,
                description = "Important updates like orders, OTPs, and urgent notifications",
            ),
            NotificationChannelDescriptor(
                id = "swan_alerts",
                name = "Alerts",
                importance = 4,
                description = "Critical alerts and time-sensitive information",
            ),
            NotificationChannelDescriptor(
                id = "swan_promotional",
                name = "Promotional",
                importance = 3,
                description = "Marketing messages, offers, and deals",
            ),
            NotificationChannelDescriptor(
                id = "swan_general",
                name = "General",
                importance = 3,
                description = "General updates and informational messages",
            ),
            // Also includes the default channel.
            NotificationChannelDescriptor(
                id = DEFAULT_CHANNEL_ID,
                name = "Notifications",
                importance = 4,
                description = "General app notifications",
            ),
        )

        /** Fast lookup set for [PREDEFINED_CHANNELS] IDs. */
        internal val PREDEFINED_IDS: Set<String> = PREDEFINED_CHANNELS.mapTo(HashSet()) { it.id }

        /**
         * Ensures the predefined channels exist using a
         * [SystemNotificationChannelHost] built from [context]'s application
         * context.
         *
         * Swallows every failure.
         */
        internal fun ensurePredefinedChannelsForContext(context: Context) {
            try {
                // The host is built on the application context rather than the context passed in.
                // Errors from obtaining it are swallowed by the catch below.
                val appContext = context.applicationContext
                val host = SystemNotificationChannelHost(appContext)
                NotificationChannelManager(host).ensurePredefinedChannels()
            } catch (t: Throwable) {
                SwanLogger.w(TAG, "ensurePredefinedChannelsForContext failed: ${t.message}")
            }
        }
    }
}
