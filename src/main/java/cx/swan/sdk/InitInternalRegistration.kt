package cx.swan.sdk

import android.util.Log

import cx.swan.sdk.internal.ack.NotificationAckService
import cx.swan.sdk.internal.events.EventTracker
import cx.swan.sdk.internal.identity.DeviceRegistrationService
import cx.swan.sdk.internal.identity.RegistrationState
import cx.swan.sdk.internal.push.fcm.FcmTokenService
import cx.swan.sdk.internal.telemetry.TelemetryEvent

/**
 * Drives the on-init registration → telemetry → tracker wiring.
 *
 * Registration failure is not rethrown: we emit telemetry and flip the
 * state machine to `Failed`.
 */
internal class InitInternalRegistration(
    private val service: DeviceRegistrationService,
    private val tracker: EventTracker,
    private val ackService: NotificationAckService,
    private val fcmTokenService: FcmTokenService,
) {
    /**
     * Both branches set a terminal state (Registered or Failed) before fireInitializedOnce runs.
     */
    suspend operator fun invoke() {
        // The ack and token flushes suspend inline, so a slow flush also delays the Registered
        // state and the release of awaitInit() waiters. On failure the tracker is never given
        // credentials, and no ack or token flush runs.
        service.registerDevice().fold(
            onSuccess = { credentials ->
                // Open the tracker's drain before flipping state to Registered.
                tracker.onCredentialsAvailable()

                // Flush pending acks. Best-effort: a flush failure is
                // logged and must not fail init.
                runCatching { ackService.flushPending() }
                    .onFailure { error ->
                        Log.w("Swan", "Ack retry flush failed: ${error.message}")
                    }

                // Drain a pending FCM token, if any. Runs after
                // `onCredentialsAvailable`; failures are only logged.
                runCatching { fcmTokenService.flushPendingTokenIfAvailable() }
                    .onFailure { error ->
                        Log.w("Swan", "Pending FCM token drain failed: ${error.message}")
                    }

                Swan.telemetry.emit(
                    TelemetryEvent.DeviceRegistered(
                        deviceId = credentials.deviceId,
                        generatedCDID = credentials.generatedCDID,
                    ),
                )
                Log.i("Swan", "[SwanSDK] Device registered successfully: ${credentials.deviceId}")
                Swan.state.value = RegistrationState.Registered(
                    deviceId = credentials.deviceId,
                    generatedCDID = credentials.generatedCDID,
                )
            },
            onFailure = { error ->
                Swan.telemetry.emit(TelemetryEvent.DeviceRegistrationFailed(error))
                Swan.state.value = RegistrationState.Failed(error)
            },
        )
        // Release awaitInit() waiters now that we've reached a terminal state.
        Swan.fireInitializedOnce()
    }
}
