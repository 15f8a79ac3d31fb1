/*
 * Serializable body pairing one common header with an event list and an isBatch flag.
 */
package cx.swan.sdk.internal.wire

import kotlinx.serialization.Serializable

@Serializable
internal data class EventBatchPayload(
    val common: EventBatchCommon,
    val events: List<BatchEvent>,
    val isBatch: Boolean,
)
