package cx.swan.sdk.internal.push

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Production implementation of [SystemPermissionGate].
 *
 * On Android 13+ the runtime prompt is issued through a headless
 * [PermissionRequestFragment] (`android.app.Fragment`) attached to the
 * currently tracked `Activity`. Without a live Activity (none set,
 * finishing or destroyed) no prompt can be shown.
 *
 * On Android < 13 (no runtime permission model) the gate uses
 * [NotificationManagerCompat.areNotificationsEnabled] only.
 *
 * @internal
 */
internal class ActivityPermissionGate(
    appContext: Context,
) : SystemPermissionGate {

    /** Application context — stable for the SDK lifetime, no lifecycle leak. */
    private val appContextRef: Context = appContext.applicationContext

    /** Currently-attached Activity, weak so a GC'd Activity is dropped. */
    @Volatile private var activityRef: WeakReference<Activity> =
        WeakReference(null)

    /**
     * Track the Activity used to show the permission prompt. Pass `null`
     * to drop the reference.
     */
    fun setActivity(activity: Activity?) {
        // Wraps the new value in a fresh weak reference; the volatile write makes it visible to
        // callers on other threads.
        activityRef = WeakReference(activity)
    }

    override fun apiLevel(): Int = Build.VERSION.SDK_INT

    override fun areNotificationsEnabled(): Boolean =
        NotificationManagerCompat.from(appContextRef).areNotificationsEnabled()

    // ── Activity gate ─────────────────────────────────────────────────────

    override fun canRequestRuntimePermission(): Boolean {
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so there is no prompt to
        // show.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        val activity = activityRef.get() ?: return false
        // A finishing or destroyed Activity cannot host the fragment that shows the prompt.
        return !activity.isFinishing && !activity.isDestroyed
    }

    // ── Android 13 path ───────────────────────────────────────────────────

    override suspend fun requestPostNotifications(): Boolean {
        // Below 33 there is nothing to request, so the current enabled state is the answer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return areNotificationsEnabled()
        val activity = activityRef.get() ?: return false

        // Short-circuit if already granted.
        if (ContextCompat.checkSelfPermission(activity, PERM_POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return true
        }

        // The callback resumes only while the continuation is active, so a result arriving after
        // cancellation is ignored. On cancellation the nonce removes the pending callback, so no
        // late result is delivered.
        return suspendCancellableCoroutine { cont ->
            val nonce = PermissionRequestFragment.issue(activity, PERM_POST_NOTIFICATIONS) { granted ->
                if (cont.isActive) cont.resume(granted)
            }
            cont.invokeOnCancellation { PermissionRequestFragment.cancel(nonce) }
        }
    }

    private companion object {
        private const val PERM_POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"
    }
}
