package cx.swan.sdk.internal.push.fcm

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import cx.swan.sdk.Swan
import cx.swan.sdk.internal.SwanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Firebase Cloud Messaging entry point for the Swan Android SDK.
 *
 * **This service is a thin FCM-SDK adapter.** Every Swan-specific responsibility
 * lives behind [Swan.handleFcmInbound] — this class only unwraps
 * `RemoteMessage.data` + `messageId` and forwards them.
 */
open class SwanMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or later launches.
     * Dispatchers.IO keeps the token refresh off the calling thread.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onMessageReceived(message: RemoteMessage) {
        // Only the data key names are logged, never their values.
        SwanLogger.d(TAG, "onMessageReceived: messageId=${message.messageId}, dataKeys=${message.data?.keys}")
        try {
            // Payload normalisation is delegated to [handleMessage] so it can
            // be exercised without a RemoteMessage-driven service dispatch.
            handleMessage(applicationContext, message)
        } catch (t: Throwable) {
            // Any crash here would kill the delivery pipeline, so swallow and log.
            SwanLogger.w(TAG, "onMessageReceived crashed: ${t.message}", t)
        }
    }

    /**
     * Token rotation hook. Re-subscribes with the new token via
     * [Swan.onFcmTokenRefreshed]; failures are logged.
     */
    override fun onNewToken(token: String) {
        SwanLogger.d(TAG, "onNewToken received")
        // onNewToken returns at once, and the refresh finishes later. NonCancellable detaches it
        // from the scope, so it still finishes when onDestroy cancels the scope first.
        scope.launch(NonCancellable) {
            try {
                Swan.onFcmTokenRefreshed(token)
            } catch (t: Throwable) {
                SwanLogger.w(TAG, "onNewToken re-subscribe failed: ${t.message}", t)
            }
        }
    }

    /** Cancel the scope when the service is destroyed. */
    override fun onDestroy() {
        // A token refresh still in flight is detached from the scope and runs on.
        scope.cancel("SwanMessagingService destroyed")
        super.onDestroy()
    }

    companion object {
        private const val TAG = "Swan.MessagingSvc"

        /**
         * Core "arrive → deliver" pipeline, factored out of
         * [onMessageReceived].
         */
        internal fun handleMessage(
            context: Context,
            message: RemoteMessage,
        ) {
            // Unwrap the RemoteMessage down to the two fields the
            // adapter-agnostic contract needs; a missing data map is
            // treated as empty.
            val data = message.data ?: emptyMap<String, String>()
            // A missing data map arrives here as empty, and a null messageId is passed on
            // unchanged.
            Swan.handleFcmInbound(context, data, message.messageId)
        }
    }
}
