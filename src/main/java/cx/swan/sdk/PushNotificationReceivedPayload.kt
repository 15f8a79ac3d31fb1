/*
 * Carries a received push message; title, body and messageId may be null, but data never is.
 */
package cx.swan.sdk

data class PushNotificationReceivedPayload(
    val messageId: String?,
    val title: String?,
    val body: String?,
    val data: Map<String, String>,
)
