package cx.swan.sdk.internal.push

/**
 * Events emitted by [NotificationPermissionService] to its listeners.
 * [eventName] is the event's string name.
 *
 * @internal
 */
enum class PushLifecycleEvent(val eventName: String) {
    /**
     * Each eventName equals its constant's name.
     */
    permissionGranted("permissionGranted"),
    permissionDenied("permissionDenied"),
}
