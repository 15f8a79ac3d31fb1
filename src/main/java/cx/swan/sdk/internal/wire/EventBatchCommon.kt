/*
 * Serializable app, device, SDK version and platform identifiers sent once per event batch.
 */
package cx.swan.sdk.internal.wire

import kotlinx.serialization.Serializable

@Serializable
internal data class EventBatchCommon(
    val appId: String,
    val deviceId: String,
    val sdkVersion: String,
    val platform: String,
)
