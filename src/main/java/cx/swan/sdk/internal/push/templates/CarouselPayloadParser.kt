package cx.swan.sdk.internal.push.templates

import android.util.Log
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parses a raw FCM data-payload map into a [CarouselPayload]
 * when the template detection identifies a carousel. For
 * non-carousel payloads the parser returns null.
 *
 * The parser is defensive throughout: malformed JSON in
 * `carouselItems` is logged and ignored, missing fields fall
 * back to empty strings, and an over-large item list is
 * truncated to [CarouselPayload.MAX_ITEMS].
 */
internal object CarouselPayloadParser {

    private const val TAG: String = "Swan.CarouselParse"

    // Tolerant config — extra fields are ignored.
    private val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Parse [data] into a [CarouselPayload], or return null when
     * [data] does not describe a carousel notification.
     */
    fun parseIfCarousel(data: Map<String, String>): CarouselPayload? {
        val template = NotificationTemplate.from(data)
        // Only BASIC yields null; both carousel modes always produce a payload, even when
        // carouselItems is missing and the item list ends up empty.
        if (template == NotificationTemplate.BASIC) return null
        return parse(data, template)
    }

    private fun parse(
        data: Map<String, String>,
        template: NotificationTemplate,
    ): CarouselPayload {
        // `carouselVariant` selects the rendering variant. FILMSTRIP
        // drops items without an image; STANDARD keeps them.
        val variant = CarouselVariant.from(data["carouselVariant"])
        val rawItems = parseItems(data["carouselItems"].orEmpty())
        val filtered = when (variant) {
            CarouselVariant.FILMSTRIP -> rawItems.filter { it.imageUrl.isNotEmpty() }
            CarouselVariant.STANDARD -> rawItems
        }
        // The interval is not range-checked: "0" or "-5" pass through unchanged. Only a missing
        // value or non-integer text such as "3s" falls back to 3000.
        val interval = data["carouselInterval"]
            ?.trim()
            ?.toIntOrNull()
            ?: CarouselPayload.DEFAULT_INTERVAL_MS
        // Truncation follows filtering. For example, 12 FILMSTRIP items with 3 lacking images
        // leave 9, and all 9 are kept.
        return CarouselPayload(
            items = filtered.take(CarouselPayload.MAX_ITEMS),
            mode = template,
            variant = variant,
            intervalMs = interval,
            defaultRoute = data["defaultRoute"].orEmpty(),
        )
    }

    internal fun parseItems(rawJson: String): List<CarouselItem> {
        if (rawJson.isBlank()) return emptyList()
        return runCatching {
            val element = json.parseToJsonElement(rawJson)
            // Valid JSON that is not an array, such as an object, gives an empty list without a
            // warning. Only parse failures are logged.
            val array = element as? JsonArray ?: return@runCatching emptyList()
            // Array elements that are not objects, such as strings or nulls, are skipped silently.
            array.mapNotNull { it as? JsonObject }.map { obj ->
                CarouselItem(
                    imageUrl = obj.stringOrEmpty("imageUrl"),
                    title = obj.stringOrEmpty("title"),
                    body = obj.stringOrEmpty("body"),
                    route = obj.stringOrEmpty("route"),
                )
            }
        }.getOrElse { err ->
            Log.w(TAG, "Failed to parse carouselItems: ${err.message}")
            emptyList()
        }
    }

    private fun JsonObject.stringOrEmpty(key: String): String {
        val element: JsonElement = get(key) ?: return ""
        if (element is JsonNull) return ""
        val primitive = element as? JsonPrimitive ?: return ""
        // content renders numbers and booleans as text, so 5 becomes "5". Nested arrays and
        // objects yield "".
        return primitive.content
    }
}
