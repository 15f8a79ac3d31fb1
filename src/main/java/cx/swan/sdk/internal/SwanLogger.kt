package cx.swan.sdk.internal

import android.util.Log

/**
 * SDK-internal debug logging. Off until [setEnabled] turns it on (init applies
 * [cx.swan.sdk.SwanConfig.debug]; [cx.swan.sdk.Swan.enableLogs] toggles it at runtime).
 */
internal object SwanLogger {
    @Volatile private var enabled: Boolean = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun d(tag: String, msg: String) {
        if (enabled) Log.d(tag, msg)
    }

    fun w(tag: String, msg: String, throwable: Throwable? = null) {
        if (enabled) Log.w(tag, msg, throwable)
    }
}
