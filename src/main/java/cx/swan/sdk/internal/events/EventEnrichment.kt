package cx.swan.sdk.internal.events

import cx.swan.sdk.internal.storage.PersistedLocation
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Enriches every outgoing event with standard enrichment fields.
 */
object EventEnrichment {

    /**
     * Build an enriched event JSON object from [attributes].
     *
     * Fields always added:
     *   platform, osModal, deviceModal, deviceBrand — from [deviceInfo]
     *   deviceId, sessionId
     *
     * country / currency / businessUnit / currentScreenName are taken from
     * [config] and skipped when empty.
     *
     * [location] — when present, added as
     *   { latitude, longitude, accuracy, timestamp }.
     */
    fun enrich(
        attributes: JsonObject,
        config: EventConfig,
        deviceId: String,
        sessionId: String,
        deviceInfo: DeviceInfo = DeviceInfo.fromBuild(),
        location: PersistedLocation? = null
    ): JsonObject = buildJsonObject {
        // Start with caller attributes
        for ((key, value) in attributes) {
            // Caller attributes go in first, so any later put with the same key, such as platform
            // or deviceId, replaces the caller's value.
            put(key, value)
        }

        put("platform", deviceInfo.platform)
        put("osModal", deviceInfo.osModal)
        put("deviceModal", deviceInfo.deviceModal)
        put("deviceBrand", deviceInfo.deviceBrand)

        // Config values are written only when non-empty, so a caller-supplied country, currency,
        // businessUnit or currentScreenName stays in place when config leaves that field blank.
        if (config.country.isNotEmpty()) put("country", config.country)
        if (config.currency.isNotEmpty()) put("currency", config.currency)
        if (config.businessUnit.isNotEmpty()) put("businessUnit", config.businessUnit)
        if (config.currentScreenName.isNotEmpty()) put("currentScreenName", config.currentScreenName)

        // Always written last among top-level fields, so these two cannot be overridden by caller
        // attributes.
        put("deviceId",         deviceId)
        put("sessionId",        sessionId)

        location?.let {
            put("location", buildJsonObject {
                put("latitude",  it.latitude)
                put("longitude", it.longitude)
                // The accuracy key is always present inside location, holding JSON null rather
                // than being left out when accuracy is unknown.
                if (it.accuracy != null) put("accuracy", it.accuracy) else put("accuracy", JsonNull)
                put("timestamp", it.timestamp)
            })
        }
    }

    // ── Device snapshot ───────────────────────────────────────────────────────
    data class DeviceInfo(
        val platform: String,
        val osModal: Int,
        val deviceModal: String,
        val deviceBrand: String
    ) {
        companion object {
            /**
             * A null MODEL or BRAND becomes an empty string, so deviceModal and deviceBrand are
             * never JSON null.
             */
            fun fromBuild() = DeviceInfo(
                platform    = "android",
                osModal     = android.os.Build.VERSION.SDK_INT,
                deviceModal = android.os.Build.MODEL ?: "",
                deviceBrand = android.os.Build.BRAND ?: ""
            )
        }
    }
}
