/*
 * Fetches and deletes the FCM token, with failures returned as Result.
 */
package cx.swan.sdk.internal.push.fcm

/**
 * Token retrieval abstraction.
 */
interface FcmTokenProvider {
    suspend fun getToken(): Result<String>
    suspend fun deleteToken(): Result<Unit>
}
