package cx.swan.sdk.internal.push.templates

/**
 * Domain data model for Carousel items — image URL + text + route.
 *
 * No Android types are referenced here.
 */
internal data class CarouselItem(
    val imageUrl: String,
    val title: String,
    val body: String,
    val route: String,
)
