package cx.swan.sdk.internal.storage

/**
 * Tiny key/value abstraction over Android's SharedPreferences.
 */
interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String?)
    fun clear()
}
