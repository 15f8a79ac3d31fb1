/*
 * A location snapshot with optional accuracy, which CredentialsStore stores as strings.
 */
package cx.swan.sdk.internal.storage

data class PersistedLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double?,
    val timestamp: Long,
)
