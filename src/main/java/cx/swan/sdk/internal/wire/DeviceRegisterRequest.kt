/*
 * Serializable request payload pairing a DeviceDetails value with platform and purpose strings.
 */
package cx.swan.sdk.internal.wire

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceRegisterRequest(
    val deviceDetails: DeviceDetails,
    val platform: String,
    val purpose: String,
)
