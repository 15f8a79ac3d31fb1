package cx.swan.sdk.internal.wire

import kotlinx.serialization.Serializable

/**
 * Response of `/v2/trackEvent`: one result per event id.
 */
@Serializable
internal data class EventBatchResponse(
    val success: Boolean,
    val results: List<BatchResult> = emptyList(),
)
