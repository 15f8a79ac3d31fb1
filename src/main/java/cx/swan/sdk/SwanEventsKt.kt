@file:JvmName("SwanEventsKt")

package cx.swan.sdk

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

fun mapToJsonObject(map: Map<String, Any?>): JsonObject = buildJsonObject {
    for ((key, value) in map) {
        put(key, anyToJsonElement(value))
    }
}

/**
 * JsonElement must be matched before Map and Iterable, since JsonObject is a Map and JsonArray a
 * List; otherwise they would be rebuilt element by element.
 */
private fun anyToJsonElement(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Map<*, *> -> buildJsonObject {
        for ((k, v) in value) {
            // Keys become their toString(), and a null key becomes "null". Keys with the same
            // string form collide, and the later one wins.
            put(k.toString(), anyToJsonElement(v))
        }
    }
    is Iterable<*> -> buildJsonArray {
        for (item in value) {
            add(anyToJsonElement(item))
        }
    }
    else -> JsonPrimitive(value.toString())
}
