package cx.swan.sdk.internal.routing

/**
 * Payload of a `deepLinkOpened` event.
 *
 * @property route Route the link resolved to, or `null` if none.
 * @property source Where the intent came from.
 * @property keyValuePairs Values extracted from the deep link.
 * @property extras Optional free-form context.
 */
data class DeepLinkOpenedPayload(
    val route: String?,
    val source: Source,
    val keyValuePairs: Map<String, Any?>,
    val extras: Map<String, String>,
) {
    /** Origin of the intent, identified by [wire]. */
    enum class Source(val wire: String) {
        PUSH("push"),
        EMAIL("email"),
        SMS("sms"),
        /**
         * Match by wire, not by name: DEEP_LINK's wire is camelCase "deepLink", not the lowercased
         * constant name.
         */
        DEEP_LINK("deepLink"),
    }
}
