package cx.swan.sdk.internal.push.channels

/** Value type describing a notification channel to create or ensure exists. */
data class NotificationChannelDescriptor(
    /** Canonical channel ID — used as the notification posting channel ID. */
    val id: String,

    /** Human-readable name shown in the system notification settings. */
    val name: String,

    /**
     * Android importance constant used at channel-creation time.
     * Defaults to `NotificationManager.IMPORTANCE_HIGH` (value = 4).
     */
    val importance: Int = 4,

    /** Optional one-line description shown in the system notification settings. */
    val description: String? = null,

    /** Optional sound resource name. */
    val soundResName: String? = null,
)
