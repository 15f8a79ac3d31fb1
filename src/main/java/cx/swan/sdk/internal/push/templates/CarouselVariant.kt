package cx.swan.sdk.internal.push.templates

/**
 * The carousel rendering variant.
 *
 * - [STANDARD] — items with an empty `imageUrl` are kept.
 * - [FILMSTRIP] — items with an empty `imageUrl` are dropped.
 */
enum class CarouselVariant {
    STANDARD,
    FILMSTRIP;

    companion object {
        const val WIRE_STANDARD = "standard"
        const val WIRE_FILMSTRIP = "filmstrip"

        /**
         * Parse the wire-protocol value. Anything other than
         * "filmstrip" (case-insensitive) falls back to
         * [STANDARD].
         */
        fun from(raw: String?): CarouselVariant {
            // Null and surrounding whitespace are tolerated, so " Filmstrip " selects FILMSTRIP.
            // WIRE_STANDARD is never compared; every other value maps to STANDARD.
            val v = raw?.trim().orEmpty()
            return when {
                v.equals(WIRE_FILMSTRIP, ignoreCase = true) -> FILMSTRIP
                else -> STANDARD
            }
        }
    }
}
