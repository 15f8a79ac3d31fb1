/*
 * Logs a user out of the SDK and returns them to their anonymous generated CDID. Under a mutex,
 * `logout` reads the stored credentials, flushes pending events, and posts a single `userLogout`
 * event through `postLogout`. It then clears the logged-in identity in the store and notifies the
 * listener. Flush and server failures are logged and ignored, so the local logout always
 * completes; the only failure result is when no credentials are stored. `buildLogoutPayload` is a
 * pure function of its arguments, and it builds the request JSON.
 */
package cx.swan.sdk.internal.identity

import android.util.Log
import cx.swan.sdk.internal.events.EventConfig
import cx.swan.sdk.internal.events.EventEnrichment
import cx.swan.sdk.internal.events.SessionManager
import cx.swan.sdk.internal.storage.CredentialsStore
import cx.swan.sdk.internal.storage.SwanCredentials
import cx.swan.sdk.internal.transport.SwanHttpClient
import cx.swan.sdk.internal.wire.EventBatchResponse
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The clock, ID generator and device-info provider are injected, so payload timestamps, event IDs
 * and device fields come from these lambdas rather than direct system calls.
 */
internal class LogoutService(
    private val appId: String,
    private val baseUrl: String,
    private val sdkVersion: String,
    private val client: SwanHttpClient,
    private val credentialsStore: CredentialsStore,
    private val sessionManager: SessionManager,
    private val configRef: AtomicReference<EventConfig>,
    private val flushPendingEvents: suspend () -> Unit,
    private val deviceInfoProvider: () -> EventEnrichment.DeviceInfo = { EventEnrichment.DeviceInfo.fromBuild() },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
    private val identifierChangedListener: ((cdid: String) -> Unit)? = null,
) {

    // This serialises `logout` calls. A second concurrent call waits, then reads credentials whose
    // `currentCDID` is already null, so it returns `success(LogoutResult(null))` without posting
    // again.
    private val mutex = Mutex()

    // `CDID` is null when the SDK was already anonymous. Otherwise it is the generated CDID the
    // SDK reverted to.
    data class LogoutResult(val CDID: String?)

    suspend fun logout(): Result<LogoutResult> = mutex.withLock {
        // No stored credentials means registration has not finished, and this is the only path
        // that returns a failure.
        val creds = credentialsStore.read()
            ?: return@withLock Result.failure(IllegalStateException("Credential not found! Please wait for Swan to register the device!"))

        if (creds.currentCDID == null) {
            Log.d(TAG, "Logout: SDK is already anonymous; nothing to do.")
            return@withLock Result.success(LogoutResult(null))
        }

        // The flush runs before the logout post and before the identity is cleared. A throwing
        // flush is logged and logout continues.
        runCatching { flushPendingEvents() }.onFailure {
            Log.w(TAG, "Logout: pre-flush failed; continuing with logout: ${it.message}")
        }

        // Any exception from `postLogout`, including a non-2xx status or an I/O error, is caught
        // here. The parsed response is not used.
        runCatching { postLogout(creds) }.onFailure {
            Log.w(TAG, "Logout: server request failed — user is logged out locally: ${it.message}")
        }

        // Resets currentCDID and identifier to null, keeping the rest as stored now, so changes
        // saved during the flush and the request are kept.
        val latest = credentialsStore.read() ?: creds
        // Clearing `identifier` alongside `currentCDID` leaves only `generatedCDID` as the active
        // ID.
        credentialsStore.save(latest.copy(currentCDID = null, identifier = null))
        Log.d(TAG, "Logout: user logged out locally; reverted to anonymous CDID ${creds.generatedCDID}.")
        // The listener runs after the save, with the CDID now in effect.
        identifierChangedListener?.invoke(creds.generatedCDID)

        Result.success(LogoutResult(creds.generatedCDID))
    }

    // Switches to `Dispatchers.IO` because OkHttp's `execute()` blocks the calling thread. The
    // function throws on a non-success status, and returns null for an empty or unparseable body.
    private suspend fun postLogout(creds: SwanCredentials): EventBatchResponse? = withContext(Dispatchers.IO) {
        val cfg = configRef.get()
        val deviceInfo = deviceInfoProvider()
        val payload = buildLogoutPayload(
            appId = appId,
            sdkVersion = sdkVersion,
            creds = creds,
            eventId = idGenerator(),
            timestamp = clock(),
            sessionId = sessionManager.getId(),
            config = cfg,
            deviceInfo = deviceInfo,
        )
        // Uses the companion `JSON` instance, the same one that decodes the response below.
        val body = JSON.encodeToString(JsonObject.serializer(), payload)
        // The URL is the base URL, then `/v2/trackEvent`, then the app ID as a query parameter;
        // the app ID also appears in the payload's `common` block.
        val url = baseUrl + PATH_TRACK_EVENT + "?appId=$appId"
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody(MEDIA_TYPE_JSON))
            .build()

        // `use` closes the response on every path, including when `error` throws.
        client.okHttp.newCall(request).execute().use { response ->
            if (!response.isSuccessful)
                error("logout HTTP ${response.code} ${response.message}")
            // A missing body becomes an empty string, which yields null instead of a decode
            // attempt.
            val text = response.body?.string().orEmpty()
            if (text.isEmpty()) null
            else runCatching { JSON.decodeFromString(EventBatchResponse.serializer(), text) }.getOrNull()
        }
    }

    companion object {
        private const val TAG = "Swan.Logout"
        private const val PATH_TRACK_EVENT = "/v2/trackEvent"
        private val MEDIA_TYPE_JSON = "application/json".toMediaType()

        /**
         * Wire-format encoder for the logout payload.
         */
        internal val JSON = Json {
            explicitNulls = true
            // `ignoreUnknownKeys` lets `EventBatchResponse` decoding tolerate extra fields in the
            // server reply.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        internal fun buildLogoutPayload(
            appId: String,
            sdkVersion: String,
            creds: SwanCredentials,
            eventId: String,
            timestamp: Long,
            sessionId: String,
            config: EventConfig,
            deviceInfo: EventEnrichment.DeviceInfo,
        ): JsonObject = buildJsonObject {
            // `common` holds per-request fields, and `events` holds the single logout event.
            put("common", buildJsonObject {
                put("appId", appId)
                put("deviceId", creds.deviceId)
                put("sdkVersion", sdkVersion)
                put("platform", deviceInfo.platform)
            })
            put("events", buildJsonArray {
                addJsonObject {
                    put("id", eventId)
                    put("name", "userLogout")
                    put("timestamp", JsonPrimitive(timestamp))
                    put("data", buildJsonObject {
                        // `timeOfLogin` is always sent as an explicit JSON null.
                        put("timeOfLogin", JsonNull)
                        put("platform", deviceInfo.platform)
                        put("osModal", JsonPrimitive(deviceInfo.osModal))
                        put("deviceModal", deviceInfo.deviceModal)
                        put("deviceBrand", deviceInfo.deviceBrand)
                        put("country", config.country)
                        put("currency", config.currency)
                        put("businessUnit", config.businessUnit)
                        put("sessionId", sessionId)
                    })
                    // `logout` only gets here when `currentCDID` is non-null, so `userId` is the
                    // logged-in CDID. The `generatedCDID` fallback applies only to other callers.
                    put("userId", creds.currentCDID ?: creds.generatedCDID)
                    // A null `currentCDID` is written as an explicit JSON null, so the key is
                    // present in both cases.
                    if (creds.currentCDID == null) put("currentCDID", JsonNull)
                    else put("currentCDID", creds.currentCDID)
                    put("generatedCDID", creds.generatedCDID)
                }
            })
            // Always false because exactly one event is sent.
            put("isBatch", JsonPrimitive(false))
        }
    }
}
