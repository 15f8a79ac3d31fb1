/*
 * Models the lifecycle states of FCM push, from disabled through permission and token stages to an
 * active token or an error.
 */
package cx.swan.sdk.internal.push.fcm

internal sealed class FcmPushState {
    object Disabled : FcmPushState()
    object Initializing : FcmPushState()
    object Ready : FcmPushState()
    object PermissionDenied : FcmPushState()
    object TokenPending : FcmPushState()
    data class Active(val token: String) : FcmPushState()
    data class Error(val cause: Throwable) : FcmPushState()
}
