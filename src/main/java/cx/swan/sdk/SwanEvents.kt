/*
 * Gives each SWAN Standard Event a one-line Kotlin function that passes a fixed event name and the
 * caller's attribute map straight to Swan.track, with an empty map when no attributes are given.
 * The string literal in each body is the event name that gets sent, so renaming a function leaves
 * the recorded name unchanged. Below the object, mapToJsonObject and its recursive helper turn a
 * map of loosely typed values into a kotlinx.serialization JsonObject.
 */
package cx.swan.sdk

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Typed helpers for SWAN Standard Events.
 * Each function tracks a Standard Event by name with the given properties.
 *
 * ```kotlin
 * SwanEvents.productViewed(mapOf("product_id" to "abc", "product_name" to "Widget"))
 * SwanEvents.purchased(mapOf("order_id" to "123", "total" to 49.99))
 * ```
 */
object SwanEvents {
    // App Lifecycle (7)
    @JvmStatic fun appLaunched(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("appLaunched", attributes)

    @JvmStatic fun appUpdated(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("appUpdated", attributes)

    @JvmStatic fun accountDeletion(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("accountDeletion", attributes)

    @JvmStatic fun forgotPassword(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("forgotPassword", attributes)

    @JvmStatic fun screen(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("screen", attributes)

    @JvmStatic fun search(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("search", attributes)

    @JvmStatic fun share(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("share", attributes)

    // Product Discovery (6)
    @JvmStatic fun productViewed(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("productViewed", attributes)

    @JvmStatic fun productClicked(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("productClicked", attributes)

    @JvmStatic fun productListViewed(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("productListViewed", attributes)

    @JvmStatic fun productRatedOrReviewed(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("productRatedOrReviewed", attributes)

    @JvmStatic fun productReview(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("productReview", attributes)

    @JvmStatic fun productQuantitySelected(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("productQuantitySelected", attributes)

    // Cart (5)
    @JvmStatic fun productAddedToAddTocart(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("productAddedToaddTocart", attributes)

    @JvmStatic fun productRemovedFromAddToCart(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("productRemovedFromAddToCart", attributes)

    /**
     * Unlike the other helpers, clearCart takes no parameter and always sends an empty map, so no
     * properties can be attached to this event.
     */
    @JvmStatic fun clearCart() =
        Swan.track("clearCart", emptyMap())

    @JvmStatic fun cartViewed(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("cartViewed", attributes)

    @JvmStatic fun selectCategory(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("selectCategory", attributes)

    // Navigation (1)
    @JvmStatic fun categoryViewedPage(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("categoryViewedPage", attributes)

    // Wishlist (3)
    @JvmStatic fun productAddedToWishlist(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("productAddedToWishlist", attributes)

    @JvmStatic fun productRemovedFromWishlist(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("productRemovedFromWishlist", attributes)

    @JvmStatic fun wishlistProductAddedToCart(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("wishlistProductAddedToCart", attributes)

    // Offers (1)
    @JvmStatic fun offerAvailed(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("offerAvailed", attributes)

    // Checkout (4)
    @JvmStatic fun checkoutStarted(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("checkoutStarted", attributes)

    @JvmStatic fun checkoutCompleted(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("checkoutCompleted", attributes)

    /**
     * The literals are sent exactly as written, so the single-l "checkoutCanceled" and the
     * double-l "orderCancelled" are separate names that receivers must match.
     */
    @JvmStatic fun checkoutCanceled(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("checkoutCanceled", attributes)

    @JvmStatic fun paymentInfoEntered(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("paymentInfoEntered", attributes)

    // Orders (6)
    @JvmStatic fun orderCompleted(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("orderCompleted", attributes)

    @JvmStatic fun orderRefunded(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("orderRefunded", attributes)

    @JvmStatic fun orderCancelled(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("orderCancelled", attributes)

    @JvmStatic fun orderExperianceRating(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("orderExperianceRating", attributes)

    @JvmStatic fun purchased(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("purchased", attributes)

    @JvmStatic fun shipped(attributes: Map<String, Any?> = emptyMap()) =
        Swan.track("shipped", attributes)
}

/**
 * Entries are added in the map's iteration order, and each value is converted by anyToJsonElement.
 * For example, mapOf("total" to 49.99, "ok" to true) becomes {"total":49.99,"ok":true}.
 */
fun mapToJsonObject(map: Map<String, Any?>): JsonObject = buildJsonObject {
    for ((key, value) in map) {
        put(key, anyToJsonElement(value))
    }
}

/**
 * Branch order matters: an existing JsonElement is returned unchanged before any other check. Any
 * type not matched below falls to toString, so an enum becomes its name, and a Kotlin Array, which
 * is not Iterable, becomes its toString text.
 */
private fun anyToJsonElement(value: Any?): JsonElement = when (value) {
    // A null value becomes an explicit JSON null, so the key stays in the output rather than being
    // dropped.
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Map<*, *> -> buildJsonObject {
        for ((k, v) in value) {
            // Nested map keys of any type are turned into strings. If two keys give the same text,
            // the later put replaces the earlier one, so mapOf(1 to "a", "1" to "b") yields
            // {"1":"b"}.
            put(k.toString(), anyToJsonElement(v))
        }
    }
    is Iterable<*> -> buildJsonArray {
        for (item in value) {
            // Each item is converted recursively and keeps its position, so listOf(1, null, "x")
            // becomes [1,null,"x"].
            add(anyToJsonElement(item))
        }
    }
    else -> JsonPrimitive(value.toString())
}
