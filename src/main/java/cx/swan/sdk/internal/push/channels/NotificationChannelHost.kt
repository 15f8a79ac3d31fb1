package cx.swan.sdk.internal.push.channels

/**
 * Hook that decouples [NotificationChannelManager] from
 * [android.app.NotificationManager].
 *
 * The manager itself never imports `android.app.NotificationManager` — it
 * delegates every platform call through this interface.
 */
interface NotificationChannelHost {
    /** Returns the current Android API level. */
    fun apiLevel(): Int

    /**
     * Returns `true` if a notification channel with [channelId] already exists
     * on this host.
     */
    fun channelExists(channelId: String): Boolean

    /**
     * Creates a notification channel described by [descriptor].
     * Called only after [channelExists] returns `false`.
     */
    fun createChannel(descriptor: NotificationChannelDescriptor)

    /** Deletes the notification channel with [channelId]. */
    fun deleteChannel(channelId: String): Boolean
}
