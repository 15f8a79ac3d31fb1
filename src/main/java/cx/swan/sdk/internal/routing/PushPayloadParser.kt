package cx.swan.sdk.internal.routing

import android.util.Log
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Parses a flat push data map into a [NotificationOpenedPayload] for delivery to host
 * listeners.
 *
 * **Payload schema**:
 *  - `route` (string, optional) — host-defined route name or `scheme://...` URL.
 *  - `defaultRoute` (string, optional) — fallback route.
 *  - `keyValuePairs` (JSON-stringified object, optional) — typed k/v map, carried as a JSON
 *    string inside the flat data block.
 *  - `messageId` (string, optional) — dispatch id; consumed by the parser and excluded from
 *    the extras.
 *  - `title` / `body` (string, optional) — pushed through to the OPENED event.
 *
 * Anything else in the data map is passed to the host untouched as extras.
 */
internal object PushPayloadParser {
    private const val TAG = "Swan.Routing"

    private val json = Json {
        ignoreUnknownKeys = true
        // Lenient mode accepts non-strict JSON such as unquoted string values inside
        // keyValuePairs.
        isLenient = true
    }

    /** Canonical keys this parser consumes; everything else is passed through as `extras`. */
    private val CONSUMED_KEYS = setOf(
        "title", "body", "route", "defaultRoute", "keyValuePairs", "messageId",
    )

    /**
     * Resolve the "intended" route from a payload, preferring the canonical `route` field
     * and falling back to `defaultRoute` when `route` is absent or empty.
     */
    fun resolveRoute(data: Map<String, String>): String? =
        data["route"].orNullIfEmpty() ?: data["defaultRoute"].orNullIfEmpty()

    /**
     * Parse the `keyValuePairs` field (a JSON string) into a typed map. A missing or empty
     * field, a non-object JSON value or a parse failure yields an empty map.
     *
     * Values are typed as Boolean / Long / Double / String / null / List<...> / Map<...>.
     */
    fun parseKeyValuePairs(data: Map<String, String>): Map<String, Any?> {
        val raw = data["keyValuePairs"].orNullIfEmpty() ?: return emptyMap()
        return try {
            // A top-level array or primitive fails the cast and yields an empty map, not an error.
            val obj = json.parseToJsonElement(raw) as? JsonObject
            obj?.mapValues { (_, v) -> jsonElementToAny(v) } ?: emptyMap()
        } catch (t: Throwable) {
            // A parse failure is logged and swallowed, so the rest of the payload still builds.
            Log.w(TAG, "Failed to parse keyValuePairs: ${t.message}")
            emptyMap()
        }
    }

    /** Build a fully-formed [NotificationOpenedPayload] from a push data map. */
    fun buildPayload(data: Map<String, String>): NotificationOpenedPayload {
        // A route of "" falls back to defaultRoute, but a route of only spaces is kept as it is.
        val route = resolveRoute(data)
        val title = data["title"].orNullIfEmpty()
        val body = data["body"].orNullIfEmpty()
        val keyValuePairs = parseKeyValuePairs(data)
        // Extras keep the raw string values. Consumed keys such as messageId are dropped even when
        // their values are empty.
        val extras = data.filterKeys { it !in CONSUMED_KEYS }
        return NotificationOpenedPayload(
            route = route,
            title = title,
            body = body,
            keyValuePairs = keyValuePairs,
            extras = extras,
        )
    }

    /**
     * Returns true if [route] is a fully-qualified URL the host should treat as a deep link
     * (`scheme://...`).
     */
    fun isUrlRoute(route: String?): Boolean {
        if (route.isNullOrBlank()) return false
        val schemeEnd = route.indexOf("://")
        if (schemeEnd <= 0) return false
        // Scheme must start with a letter and contain only scheme-legal chars.
        val scheme = route.substring(0, schemeEnd)
        if (!scheme.first().isLetter()) return false
        return scheme.all { it.isLetterOrDigit() || it == '+' || it == '-' || it == '.' }
    }

    private fun jsonElementToAny(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonPrimitive -> when {
            // Preserve explicit string-ness via .content (returns the raw string). For
            // unquoted JSON tokens, try the typed accessors in order so true/false/123
            // round-trip as bool/long rather than the literal string "true".
            element.isString -> element.content
            // Order matters here. Boolean is checked before numbers, and long before double. A
            // token of 123 becomes a Long, and 1.5 fails longOrNull and becomes a Double.
            element.booleanOrNull != null -> element.booleanOrNull
            element.longOrNull != null -> element.longOrNull
            element.doubleOrNull != null -> element.doubleOrNull
            else -> element.content
        }
        is JsonObject -> element.mapValues { (_, v) -> jsonElementToAny(v) }
        is JsonArray -> element.map { jsonElementToAny(it) }
    }

    private fun String?.orNullIfEmpty(): String? =
        if (isNullOrEmpty()) null else this
}
