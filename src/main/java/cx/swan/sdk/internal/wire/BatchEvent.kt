package cx.swan.sdk.internal.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The batched event item shape. */
@Serializable
data class BatchEvent(
    val id: String,
    val name: String,
    val timestamp: Long,
    val data: JsonObject,
    val userId: String,
    val currentCDID: String? = null,
    val generatedCDID: String,
)
