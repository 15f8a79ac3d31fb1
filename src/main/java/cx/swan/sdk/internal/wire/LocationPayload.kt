package cx.swan.sdk.internal.wire

import kotlinx.serialization.Serializable

/**
 * Location as sent in the device details; every field is optional.
 */
@Serializable
internal data class LocationPayload(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracy: Double? = null,
    val timestamp: Long? = null,
)
