package cx.swan.sdk

import android.util.Log

import cx.swan.sdk.internal.push.fcm.FcmTokenService

/**
 * Drains a pending FCM token, if one is queued. Failures are logged
 * and never propagated.
 */
internal class PendingTokenDrain(private val fcmTokenService: FcmTokenService) {
    suspend operator fun invoke() {
        // All throwables, cancellation included, are caught, so this drain never throws to its
        // caller.
        runCatching { fcmTokenService.flushPendingTokenIfAvailable() }
            .onFailure { error ->
                Log.w("Swan", "Pending FCM token drain failed: ${error.message}")
            }
    }
}
