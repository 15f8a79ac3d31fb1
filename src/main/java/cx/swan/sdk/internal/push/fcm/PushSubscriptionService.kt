package cx.swan.sdk.internal.push.fcm

import android.util.Log
import cx.swan.sdk.internal.storage.CredentialsStore
import cx.swan.sdk.internal.transport.SwanHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Posts FCM subscribe / unsubscribe calls to the backend.
 *
 * Wire shape (subscribed):
 * ```
 * POST <baseUrl>/device/push-subscription?appId=<appId>
 * {
 *   "subscription": {
 *     "pushNotificationToken": "<FCM token>",
 *     "subscribed": true,
 *     "lastLoginPlatform": "android",
 *     "sdkCapabilities": { "dataOnlyPush": true, "version": "<sdkVersion>" }
 *   },
 *   "status": "updated",
 *   "subscribedAt": "ISO-UTC-now",
 *   "CDID": "<current ?? generated>",
 *   "device": "mobile"
 * }
 * ```
 *
 * Wire shape (un-subscribed):
 * ```
 * POST <baseUrl>/device/push-subscription?appId=<appId>
 * {
 *   "status": "revoked",
 *   "unSubscribedAt": "ISO-UTC-now",
 *   "CDID": "<current ?? generated>",
 *   "device": "mobile"
 * }
 * ```
 * Null fields are left out of the payload by the default [Json] instance.
 *
 * Failures return [Result.failure] rather than throwing.
 */
class PushSubscriptionService(
    private val appId: String,
    private val baseUrl: String,
    private val sdkVersion: String,
    private val client: SwanHttpClient,
    private val credentialsStore: CredentialsStore,
    private val json: Json = DefaultJson,
    /** Supplies the ISO-UTC timestamp stamped on every post. */
    private val isoTimestamp: () -> String = ::defaultIsoUtcNow,
) {

    /**
     * Subscribe-on-demand. Posts the wire request, returns success/failure.
     * Reads the credential snapshot at call time — if no credentials are
     * stored yet, returns a failure with a stable diagnostic.
     */
    suspend fun subscribe(token: String): Result<Unit> = withContext(Dispatchers.IO) {
        // A whitespace-only token counts as blank and is rejected before credentials are read.
        if (token.isBlank()) {
            return@withContext Result.failure(IllegalArgumentException("subscribe(): token must be non-empty"))
        }
        val creds = credentialsStore.read()
            ?: return@withContext Result.failure(IllegalStateException("subscribe(): credentials not loaded"))
        val nowIso = isoTimestamp()
        val request = PushSubscribeRequest(
            subscription = SubscriptionBlock(
                pushNotificationToken = token,
                subscribed = true,
                lastLoginPlatform = PLATFORM_ANDROID,
                sdkCapabilities = SdkCapabilities(
                    dataOnlyPush = true,
                    version = sdkVersion,
                ),
            ),
            status = STATUS_UPDATED,
            subscribedAt = nowIso,
            unSubscribedAt = null,
            linkedAt = null,
            CDID = creds.currentCDID ?: creds.generatedCDID,
            device = DEVICE_MOBILE,
        )
        post(request)
    }

    /** Revoke / un-subscribe. Same credentials-snapshot semantics as subscribe. */
    suspend fun unsubscribe(): Result<Unit> = withContext(Dispatchers.IO) {
        val creds = credentialsStore.read()
            ?: return@withContext Result.failure(IllegalStateException("unsubscribe(): credentials not loaded"))
        val nowIso = isoTimestamp()
        val request = PushUnsubscribeRequest(
            subscription = null,
            status = STATUS_REVOKED,
            subscribedAt = null,
            unSubscribedAt = nowIso,
            linkedAt = null,
            CDID = creds.currentCDID ?: creds.generatedCDID,
            device = DEVICE_MOBILE,
        )
        post(request)
    }

    /**
     * Inline with a reified T so encodeToString resolves the serializer of the concrete request
     * class. Every outcome, including a non-2xx reply, comes back as a Result. execute() blocks,
     * which is why both callers run on Dispatchers.IO.
     */
    private inline fun <reified T> post(body: T): Result<Unit> {
        return try {
            val payload = json.encodeToString(body)
            // baseUrl is joined directly to a path that starts with "/", and appId is appended as
            // given.
            val url = "$baseUrl$PATH_PUSH_SUBSCRIPTION?appId=$appId"
            val request = Request.Builder()
                .url(url)
                .post(payload.toRequestBody(MEDIA_TYPE_JSON))
                .build()
            // use closes the response even when the status check throws, so the connection is
            // released.
            client.okHttp.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "push-subscription HTTP ${response.code} ${response.message}")
                    // This throw is turned into Result.failure by the catch below.
                    throw IllegalStateException("push-subscription HTTP ${response.code} ${response.message}")
                }
            }
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    @Serializable
    data class PushSubscribeRequest(
        val subscription: SubscriptionBlock,
        val status: String,
        val subscribedAt: String?,
        val unSubscribedAt: String?,
        val linkedAt: String?,
        @SerialName("CDID")
        val CDID: String,
        val device: String,
    )

    /**
     * subscription is nullable here so the revoke body leaves it out entirely.
     */
    @Serializable
    data class PushUnsubscribeRequest(
        val subscription: SubscriptionBlock?,
        val status: String,
        val subscribedAt: String?,
        val unSubscribedAt: String?,
        val linkedAt: String?,
        @SerialName("CDID")
        val CDID: String,
        val device: String,
    )

    @Serializable
    data class SubscriptionBlock(
        val pushNotificationToken: String,
        val subscribed: Boolean,
        val lastLoginPlatform: String,
        val sdkCapabilities: SdkCapabilities,
    )

    @Serializable
    data class SdkCapabilities(
        val dataOnlyPush: Boolean,
        val version: String,
    )

    companion object {
        private const val TAG = "Swan.PushSubscription"

        const val PATH_PUSH_SUBSCRIPTION: String = "/device/push-subscription"
        const val PLATFORM_ANDROID: String = "android"
        const val DEVICE_MOBILE: String = "mobile"
        const val STATUS_UPDATED: String = "updated"
        const val STATUS_REVOKED: String = "revoked"

        private val MEDIA_TYPE_JSON = "application/json".toMediaType()

        /**
         * Default Json instance: skips default values and null fields when
         * encoding, and ignores unknown keys when decoding.
         */
        internal val DefaultJson: Json = Json {
            // No field in these request classes declares a default, so this setting does not
            // change their output.
            encodeDefaults = false
            // This is what drops the null subscribedAt, unSubscribedAt, linkedAt and subscription
            // fields from the body. With true they would be sent as "field": null.
            explicitNulls = false
            ignoreUnknownKeys = true
        }

        /**
         * Builds the UTC timestamp used on `subscribedAt` / `unSubscribedAt`.
         * Pattern: `yyyy-MM-dd'T'HH:mm:ss.SSS'Z'` (literal `Z` for UTC).
         */
        internal fun defaultIsoUtcNow(): String {
            // A new formatter is built on each call, so no SimpleDateFormat instance is shared
            // between threads. Locale.US keeps the digits ASCII.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            // The literal 'Z' in the pattern is correct only because the zone is set to UTC here.
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            return fmt.format(Date())
        }
    }
}
