package cx.swan.sdk.internal.ack

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * JSON body the SDK POSTs as a push-tracking ACK.
 *
 * @property commId    Swan-assigned campaign/comm id.
 * @property appId     App id.
 * @property cdid      Attribution key in effect at the time of the event.
 * @property event     The milestone that triggered this ACK.
 * @property deviceId  Persistent device id sent with the ACK.
 * @property type      Optional message-class discriminator. Omitted from the
 *                     wire when null or blank.
 * @property linkId    Optional id of the embedded swanHotLinkID that fired
 *                     the ACK. Omitted from the wire when null or blank.
 */
data class AckPayload(
    val commId: String,
    val appId: String,
    val cdid: String,
    val event: AckEvent,
    val deviceId: String,
    val type: String? = null,
    val linkId: String? = null,
) {
    /**
     * Serializes to a JSON object. Optional fields are omitted when null or
     * blank.
     */
    fun toJsonObject(): JsonObject = buildJsonObject {
        put("commId", commId)
        put("appId", appId)
        // The wire key is upper-case CDID, unlike the camelCase keys around it, so renaming the
        // property must not change this key.
        put("CDID", cdid)
        put("event", event.wire)
        put("deviceId", deviceId)
        // A blank type or linkId is left out entirely rather than sent as an empty string, so the
        // server sees the key absent in both cases.
        if (!type.isNullOrBlank()) {
            put("type", type)
        }
        if (!linkId.isNullOrBlank()) {
            put("linkId", linkId)
        }
    }
}
