package cx.swan.sdk.internal.push.fcm

import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Default impl bridging Firebase's [com.google.android.gms.tasks.Task] API into
 * a coroutine via [suspendCancellableCoroutine]; the continuation is resumed
 * directly from the task listeners.
 *
 * [FirebaseMessaging] is resolved lazily on first use.
 */
internal class FirebaseFcmTokenProvider : FcmTokenProvider {

    /**
     * Synchronized lazy, so getInstance() runs once, on first token call, not at construction.
     */
    private val messaging: FirebaseMessaging by lazy { FirebaseMessaging.getInstance() }

    /**
     * runCatching catches any Throwable thrown while suspended, so task failures and cancelled
     * tasks come back as a failed Result; a cancelled caller's CancellationException is thrown on.
     */
    override suspend fun getToken(): Result<String> = runCatching {
        suspendCancellableCoroutine { cont ->
            messaging.token
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener { cont.resumeWithException(it) }
                .addOnCanceledListener {
                    // A cancelled task carries no exception of its own, so one is built here;
                    // otherwise the continuation would never resume.
                    cont.resumeWithException(IllegalStateException("FCM getToken task cancelled"))
                }
        }
    }.onFailure { if (it is CancellationException) throw it }

    override suspend fun deleteToken(): Result<Unit> = runCatching {
        suspendCancellableCoroutine { cont ->
            messaging.deleteToken()
                .addOnSuccessListener { cont.resume(Unit) }
                .addOnFailureListener { cont.resumeWithException(it) }
                .addOnCanceledListener {
                    cont.resumeWithException(IllegalStateException("FCM deleteToken task cancelled"))
                }
        }
    }.onFailure { if (it is CancellationException) throw it }
}
