/*
 * Holds entries in an in-process map; putting null leaves the key mapped to null, which reads back
 * as null.
 */
package cx.swan.sdk.internal.storage

class InMemoryKeyValueStore : KeyValueStore {
    private val map = mutableMapOf<String, String?>()

    override fun getString(key: String): String? = map[key]

    override fun putString(key: String, value: String?) {
        map[key] = value
    }

    override fun clear() {
        map.clear()
    }
}
