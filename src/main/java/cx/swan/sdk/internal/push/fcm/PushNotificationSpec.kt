package cx.swan.sdk.internal.push.fcm

/**
 * Pure-data view of an incoming push message that the notification builder
 * reasons about.
 */
internal data class PushNotificationSpec(
    val title: String,
    val body: String,
    val channelId: String,
    val image: String?,
    val route: String?,
    val sound: String?,
    val messageId: String?,
)
