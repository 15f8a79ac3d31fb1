/*
 * Serializable response payload with a required success flag and message, plus optional
 * identifiers and a raw JSON object.
 */
package cx.swan.sdk.internal.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Nullable fields default to null, so decoding accepts input that omits them; deviceDoc stays an
 * untyped JsonObject, and comment is read from the literal "$comment" key.
 */
@Serializable
internal data class DeviceRegisterResponse(
    val success: Boolean,
    val message: String,
    val deviceId: String? = null,
    val generatedCDID: String? = null,
    val deviceDoc: JsonObject? = null,
    @SerialName("\$comment")
    val comment: String? = null,
)
