package cx.swan.sdk.internal.push.templates

/**
 * Parsed view of a carousel push payload.
 *
 * Holds the ordered item list, the mode, the variant, the
 * configured slide interval, and the default route.
 */
internal data class CarouselPayload(
    val items: List<CarouselItem>,
    val mode: NotificationTemplate,
    val variant: CarouselVariant,
    val intervalMs: Int,
    val defaultRoute: String,
) {
    /**
     * The parser applies MAX_ITEMS after the FILMSTRIP filter, so items dropped for lacking an
     * image never count toward this limit.
     */
    companion object {
        /** Default auto-slide interval in milliseconds when the payload omits it. */
        const val DEFAULT_INTERVAL_MS: Int = 3_000

        /** Maximum number of items per carousel. */
        const val MAX_ITEMS: Int = 10
    }
}
