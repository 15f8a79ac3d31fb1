package cx.swan.sdk.internal.push

import android.app.Activity
import android.app.Fragment
import android.content.pm.PackageManager
import android.os.Bundle
import java.util.concurrent.atomic.AtomicInteger

// ─────────────────────────────────────────────────────────────────────────────
// PermissionRequestFragment
//
// Hidden Fragment that issues
//   `requestPermissions(...)`
// and routes the result back to the caller via a nonce-keyed static
// callback registry.
//
// Pure framework: uses `android.app.Fragment`, no `androidx.fragment.app.*`
// import. Works with any host that is an `android.app.Activity`.
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Transports framework permission results back to the caller that issued
 * the SDK permission request.
 *
 * Implementation detail: the request is keyed by an integer `nonce`
 * that is also used as the request code. The callback is stored in a
 * static registry on the companion and removed when the result arrives
 * via [onRequestPermissionsResult], so it fires at most once.
 *
 * The fragment is retained across configuration changes and removes
 * itself from the activity once the result has been delivered.
 *
 * @internal
 */
internal class PermissionRequestFragment : Fragment() {

    // ---------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------

    /**
     * The single permission this fragment requests. Set by [configure]
     * before the fragment is added.
     */
    private var permission: String = ""

    /**
     * The integer nonce that ties this request to its callback in
     * [pendingCallbacks]; also used as the request code.
     */
    private var nonce: Int = 0

    // ---------------------------------------------------------------------
    // Configuration
    // ---------------------------------------------------------------------

    /**
     * Arm the fragment with the permission name to request and the
     * nonce that will route the result back to its callback.
     *
     * Called once by [issue] right after construction, before the
     * fragment is added to the activity.
     */
    fun configure(permission: String, nonce: Int) {
        this.permission = permission
        this.nonce = nonce
    }

    // ---------------------------------------------------------------------
    // Framework lifecycle
    // ---------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance is retained so its permission and nonce fields survive a configuration
        // change, because neither field is saved to the Bundle.
        retainInstance = true
        // Only prompt on first creation, not when restored from saved state.
        if (savedInstanceState == null) {
            // Skipping this on restore avoids a second prompt while the retained instance still
            // waits for the first result.
            requestPermissions(arrayOf(permission), nonce)
        }
    }

    /**
     * Receive the framework permission result and hand it to the
     * registered [pendingCallbacks] entry, if one is still pending.
     */
    @Deprecated("Framework callback; required for the no-UI Fragment routing.")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // The requestCode is our nonce.
        if (requestCode != nonce) return
        // An empty grantResults, as when the request is interrupted, counts as denied.
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        // remove makes delivery one-shot; after cancel it returns null and nothing is invoked.
        val cb = pendingCallbacks.remove(nonce)
        cb?.invoke(granted)

        // One-shot: drop ourselves out of the activity's fragment manager.
        val act = activity
        // The removal is skipped for a finishing Activity, whose fragments go away with it.
        if (act != null && !act.isFinishing) {
            act.fragmentManager
                ?.beginTransaction()
                ?.remove(this)
                ?.commitAllowingStateLoss()
        }
    }

    companion object {
        private const val TAG = "swan.permreq"

        /**
         * Static registry of pending callbacks, keyed by nonce.
         */
        private val pendingCallbacks: HashMap<Int, (Boolean) -> Unit> =
            HashMap()

        /**
         * Counter used as the fragment's tag suffix and as the source of its nonce.
         */
        private val tagSeq = AtomicInteger(0)

        /**
         * Issue a single permission request and arrange for [callback]
         * to fire when the result arrives.
         *
         * @param activity The host activity to attach the hidden
         *   fragment to.
         * @param permission The framework permission name
         *   (e.g. `Manifest.permission.POST_NOTIFICATIONS`).
         * @param callback Invoked with the grant/deny result.
         * @return The nonce, forwarded to [cancel] for an early teardown.
         */
        @Synchronized
        fun issue(
            activity: Activity,
            permission: String,
            callback: (Boolean) -> Unit,
        ): Int {
            // Each request takes its own sequence number, so requests pending together get distinct
            // nonces unless at least 4096 others were issued between them. Masking with 0x7fff and
            // then setting 0x1000 keeps the nonce within 4096..32767, so it is never zero or
            // negative when used as the request code.
            val seq = tagSeq.incrementAndGet()
            val nonce = (seq and 0x7fff) or 0x1000
            pendingCallbacks[nonce] = callback

            val fragment = PermissionRequestFragment().apply { configure(permission, nonce) }
            // The counter gives every request its own tag, so fragments added concurrently never
            // share one.
            val tag = "${TAG}-$seq"
            activity.fragmentManager
                ?.beginTransaction()
                ?.add(fragment, tag)
                ?.commitAllowingStateLoss()
            // Only the commit happens here; the prompt starts later, when the fragment's onCreate
            // runs.
            return nonce
        }

        /** Abort the pending request keyed by [nonce] — if still in flight. */
        @Synchronized
        fun cancel(nonce: Int) {
            pendingCallbacks.remove(nonce)
        }
    }
}
