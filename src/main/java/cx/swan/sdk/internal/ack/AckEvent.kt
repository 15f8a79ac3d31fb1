package cx.swan.sdk.internal.ack

/**
 * Ack event names sent on the wire in the POST body's `event` field.
 */
enum class AckEvent(val wire: String) {
    /**
     * The wire string, not the enum name, is what goes into the POST body.
     */
    DELIVERED("delivered"),
    CLICKED("clicked"),
}
