package cx.swan.sdk

/**
 * Well-known notification channel IDs for common SWAN use cases.
 */
object SwanNotificationChannels {
    /**
     * Android identifies channels by these IDs, so changing a value leaves existing channels
     * orphaned.
     */
    const val TRANSACTIONAL = "swan_transactional"
    const val ALERTS = "swan_alerts"
    const val PROMOTIONAL = "swan_promotional"
    const val GENERAL = "swan_general"
    const val DEFAULT = "swan_notifications"
}
