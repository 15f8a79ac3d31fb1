/*
 * Implements KeyValueStore on a SharedPreferences file. Each put or clear opens its own editor and
 * commits it with apply, which writes to disk asynchronously, so several puts in a row are
 * separate edits.
 */
package cx.swan.sdk.internal.storage

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesKeyValueStore(private val prefs: SharedPreferences) : KeyValueStore {
    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    override fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        fun fromContext(context: Context, prefsName: String): KeyValueStore =
            SharedPreferencesKeyValueStore(
                context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            )
    }
}
