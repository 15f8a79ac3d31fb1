package cx.swan.sdk.internal.routing

/**
 * Event payload emitted when a push notification is tapped open.
 */
data class NotificationOpenedPayload(
    val route: String?,
    val title: String?,
    val body: String?,
    val keyValuePairs: Map<String, Any?>,
    val extras: Map<String, String>,
)
