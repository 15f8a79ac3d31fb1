/*
 * Serializable wrapper holding a single required location payload field.
 */
package cx.swan.sdk.internal.wire

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceDetails(
    val location: LocationPayload,
)
