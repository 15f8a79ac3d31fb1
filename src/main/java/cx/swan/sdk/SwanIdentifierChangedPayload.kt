package cx.swan.sdk

/**
 * Payload describing a change of the SWAN identifier and what caused it.
 */
data class SwanIdentifierChangedPayload(
    val swanIdentifier: String,
    val source: Source,
) {
    /**
     * Records what triggered the change: identify, logout or profile switch.
     */
    enum class Source { IDENTIFY, LOGOUT, PROFILE_SWITCH }
}
