/*
 * Holds a login outcome: a nullable cdid and a profileSwitched flag.
 */
package cx.swan.sdk

data class LoginResult(
    val cdid: String?,
    val profileSwitched: Boolean,
)
