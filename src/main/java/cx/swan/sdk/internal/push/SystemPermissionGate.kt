package cx.swan.sdk.internal.push

/**
 * Interface the gate uses to read and request the Android
 * `POST_NOTIFICATIONS` runtime permission.
 */
internal interface SystemPermissionGate {
    /** Current Android API level. */
    fun apiLevel(): Int

    /**
     * `true` iff the system reports notifications as enabled at the
     * notification-manager layer.
     */
    fun areNotificationsEnabled(): Boolean

    /**
     * `true` iff the runtime permission prompt can be requested right now.
     */
    fun canRequestRuntimePermission(): Boolean

    /**
     * Launch the system permission prompt for `POST_NOTIFICATIONS`.
     * Suspends until the user responds. Returns `true` iff the permission
     * was granted.
     */
    suspend fun requestPostNotifications(): Boolean
}
