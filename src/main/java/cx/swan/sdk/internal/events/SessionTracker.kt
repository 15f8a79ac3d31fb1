package cx.swan.sdk.internal.events

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean

/**
 * App-foreground / -background tracker. Foreground transitions are
 * reported as `appLaunched`.
 *
 * **Foreground trigger.** Bind onto `androidx.lifecycle.ProcessLifecycleOwner`
 * via [bindToProcessLifecycle]; this surfaces the process-level
 * "first activity started" / "last activity stopped" callbacks as a
 * single foreground → background signal.
 *
 * **Emitter injection.** The SDK passes a function pointer
 * ([emitAppLaunched]) at construction time, so the tracker can be
 * exercised without a fully-configured runtime.
 */
class SessionTracker(
    private val sessionManager: SessionManager,
    private val emitAppLaunched: (eventName: String) -> Unit,
    private val forceFlush: () -> Unit,
) {
    private val paused = AtomicBoolean(false)

    val isPaused: Boolean get() = paused.get()

    fun onForeground() {
        paused.set(false)
        // Calling getId refreshes the last-active time, or rotates the id if the app was away past
        // the timeout. A failure here is logged and does not stop the appLaunched emission below.
        try { sessionManager.getId() } catch (t: Throwable) {
            Log.w(TAG, "session refresh on foreground failed: ${t.message}")
        }
        try { emitAppLaunched("appLaunched") } catch (t: Throwable) {
            Log.w(TAG, "appLaunched emission failed: ${t.message}")
        }
    }

    fun onBackground() {
        // Paused is set before the flush, so isPaused already reads true while the flush runs or
        // if it throws.
        paused.set(true)
        try { forceFlush() } catch (t: Throwable) {
            Log.w(TAG, "force-flush on background failed: ${t.message}")
        }
    }

    /**
     * Register this tracker as an observer on `ProcessLifecycleOwner`.
     *
     * No `sessionStart` / `sessionEnd` markers are emitted here; the
     * tracker only captures foreground / background transitions.
     */
    fun bindToProcessLifecycle(): DefaultLifecycleObserver {
        val observer = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = onForeground()
            override fun onStop(owner: LifecycleOwner) = onBackground()
        }
        // Lifecycle observers are expected to be added on the main thread. An observer added while
        // the process is already started is brought up to that state, so onForeground fires at
        // once.
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        // Keep this instance; unbind needs the same object to remove it.
        return observer
    }

    /** Unbind a previously registered observer. */
    internal fun unbind(observer: DefaultLifecycleObserver) {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
    }

    companion object {
        private const val TAG = "Swan.Session"
    }
}
