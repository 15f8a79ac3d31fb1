package cx.swan.sdk.internal.push.templates

/**
 * Identifies which notification template Swan should render for
 * the current push payload.
 *
 * [BASIC] is the fallback for a regular single-content
 * notification; [CAROUSEL_MANUAL] and [CAROUSEL_AUTO] are the
 * carousel modes.
 */
enum class NotificationTemplate {
    BASIC,
    CAROUSEL_MANUAL,
    CAROUSEL_AUTO;

    companion object {
        /** Wire-protocol value of `notificationType` for carousels. */
        const val WIRE_TYPE_CAROUSEL: String = "carousel"
        const val WIRE_CAROUSEL_MODE_MANUAL: String = "manual"
        const val WIRE_CAROUSEL_MODE_AUTO: String = "auto"

        /**
         * Decide which template applies to [data]. Returns
         * [BASIC] for empty / unrecognized payloads.
         */
        fun from(data: Map<String, String>): NotificationTemplate {
            val type = data["notificationType"]?.trim().orEmpty()
            // Only notificationType decides whether this is a carousel. carouselMode is read only
            // after a match, so a mode alone still gives BASIC.
            if (!type.equals(WIRE_TYPE_CAROUSEL, ignoreCase = true)) return BASIC
            val mode = data["carouselMode"]?.trim().orEmpty()
            return when {
                // Trimmed and case-insensitive, so " AUTO " selects CAROUSEL_AUTO.
                mode.equals(WIRE_CAROUSEL_MODE_AUTO, ignoreCase = true) -> CAROUSEL_AUTO
                // Any other mode, including an empty one, is manual.
                else -> CAROUSEL_MANUAL
            }
        }
    }
}
