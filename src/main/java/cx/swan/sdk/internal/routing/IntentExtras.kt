/*
 * Turns an Intent's extras into an insertion-ordered string map; a null Intent or one without
 * extras gives an empty map.
 */
package cx.swan.sdk.internal.routing

import android.content.Intent
import android.os.Bundle

internal object IntentExtras {
    fun fromIntent(intent: Intent?): Map<String, String> {
        val extras: Bundle = intent?.extras ?: return emptyMap()
        return fromBundle(extras)
    }

    fun fromBundle(bundle: Bundle): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        for (key in bundle.keySet()) {
            // Non-string or null values make getString return null, so those keys are left out.
            val value = bundle.getString(key) ?: continue
            result[key] = value
        }
        return result
    }
}
