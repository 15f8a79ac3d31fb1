package cx.swan.sdk.internal.identity

import android.util.Log
import cx.swan.sdk.SwanIdentifierChangedPayload
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Fans out [SwanIdentifierChangedPayload] events to every registered
 * listener. A listener that throws is logged and skipped; the other
 * listeners still receive the payload.
 *
 * @internal
 */
internal class SwanIdentifierChangedDispatcher {

    private val listeners =
        CopyOnWriteArrayList<(SwanIdentifierChangedPayload) -> Unit>()

    /**
     * Register a listener. Returns an unsubscribe function that removes
     * the listener again.
     */
    fun addListener(listener: (SwanIdentifierChangedPayload) -> Unit): () -> Unit {
        listeners.add(listener)
        // remove drops the first equal entry, so a listener added twice needs two unsubscribes.
        return { listeners.remove(listener) }
    }

    /** Dispatch a payload to every currently-attached listener. */
    fun emit(payload: SwanIdentifierChangedPayload) {
        // Iterates a snapshot, so a listener added or removed during emit does not change the
        // current pass.
        for (cb in listeners) {
            try {
                cb(payload)
            } catch (t: Throwable) {
                Log.w(TAG, "swanIdentifierChanged listener threw: ${t.message}")
            }
        }
    }

    /** Test-only. Drop all listeners. Not part of the public API. */
    internal fun clearForTests() {
        listeners.clear()
    }

    private companion object {
        private const val TAG = "Swan.IdChange"
    }
}
