package cx.swan.sdk.internal.storage

/**
 * Persisted credentials and associated state.
 */
data class SwanCredentials(
    val appId: String,
    val deviceId: String,
    val generatedCDID: String,
    val currentCDID: String?,
    val identifier: String? = null,
    val pushNotificationToken: String? = null,
    val ackUrl: String? = null,
    val location: PersistedLocation? = null,
)
