/*
 * Immutable location settings; location stays off unless enabled is set to true.
 */
package cx.swan.sdk

data class LocationConfig(
    val enabled: Boolean = false,
) {
    companion object {
        @JvmField
        val DEFAULT = LocationConfig()
    }
}
