/*
 * Immutable push settings; unlike location, push notifications default to enabled.
 */
package cx.swan.sdk

data class PushNotificationsConfig(
    val enabled: Boolean = true,
) {
    companion object {
        @JvmField
        val DEFAULT = PushNotificationsConfig()
    }
}
