package cx.swan.sdk

/**
 * A geographic location update.
 */
data class SwanLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double?,
    val timestamp: Long,
)
