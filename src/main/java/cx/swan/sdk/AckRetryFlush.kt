package cx.swan.sdk

import android.util.Log

import cx.swan.sdk.internal.ack.NotificationAckService

/**
 * Flushes pending acks. Best-effort: a flush failure is logged and
 * never propagated.
 */
internal class AckRetryFlush(private val ackService: NotificationAckService) {
    suspend operator fun invoke() {
        // runCatching catches every Throwable, so cancellation of the caller is logged here, not
        // propagated.
        runCatching { ackService.flushPending() }
            .onFailure { error -> Log.w("Swan", "Ack retry flush failed: ${error.message}") }
    }
}
