/*
 * This is a closed set of SDK telemetry cases. Each case is a data class that holds only its
 * payload, so listeners match on the case and events compare by value.
 */
package cx.swan.sdk.internal.telemetry

/**
 * Events dispatched through [TelemetryEmitter] to the listeners a host registers on
 * [cx.swan.sdk.Swan].
 */
sealed class TelemetryEvent {
    data class DeviceRegistered(val deviceId: String, val generatedCDID: String) : TelemetryEvent()
    data class DeviceRegistrationFailed(val error: Throwable) : TelemetryEvent()
    data class NetworkStateChanged(val isOnline: Boolean) : TelemetryEvent()
    data class PushTokenRegistered(val token: String) : TelemetryEvent()
    data class PushTokenRegistrationFailed(val error: Throwable) : TelemetryEvent()
    data class PushTokenRefreshed(val token: String) : TelemetryEvent()
}
