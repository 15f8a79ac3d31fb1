package cx.swan.sdk.internal.identity

import android.util.Log
import cx.swan.sdk.internal.events.EventConfig
import cx.swan.sdk.internal.events.EventEnrichment
import cx.swan.sdk.internal.events.SessionManager
import cx.swan.sdk.internal.storage.CredentialsStore
import cx.swan.sdk.internal.storage.SwanCredentials
import cx.swan.sdk.internal.transport.SwanHttpClient
import cx.swan.sdk.internal.wire.EventBatchResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Builds and sends the `userLogin` identify event.
 *
 * Behavior:
 *   - [identify] is the only public entry point. It serializes calls with
 *     a [Mutex] so two concurrent identifies can't race on credential rewrites.
 *   - The request goes through `/v2/trackEvent` with the app ID as a
 *     query-param.
 *   - On success, we apply `profileSwitched` to the credentials:
 *       - When the server reports a profile switch with a non-empty CDID, that CDID becomes `currentCDID`.
 *       - When that CDID differs from the previous one, [identifierChangedListener] is called.
 *   - On failure (transport error or non-200), we DO NOT mutate credentials.
 *   - An empty or null response is treated as success with unchanged
 *     credentials.
 */
internal class IdentifyService(
    private val appId: String,
    private val baseUrl: String,
    private val sdkVersion: String,
    private val client: SwanHttpClient,
    private val credentialsStore: CredentialsStore,
    private val sessionManager: SessionManager,
    private val configRef: AtomicReference<EventConfig>,
    /**
     * Supplies device info when [identify] runs. Defaults to
     * `EventEnrichment.DeviceInfo.fromBuild()`.
     */
    private val deviceInfoProvider: () -> EventEnrichment.DeviceInfo = { EventEnrichment.DeviceInfo.fromBuild() },
    private val clock: (() -> Long) = { System.currentTimeMillis() },
    private val idGenerator: (() -> String) = { UUID.randomUUID().toString() },
    /**
     * Invoked (on the calling coroutine) when the server responds with a CDID
     * different from what was on disk — i.e. a profile switch.
     */
    private val identifierChangedListener: ((String) -> Unit)? = null,
) {
    private val mutex = Mutex()

    /**
     * Result of an identify call. [CDID] is whatever the server returned
     * (or, when none is returned, the locally retained CDID).
     * [profileSwitched] mirrors the server's flag.
     */
    data class IdentifyResult(
        val CDID: String?,
        val profileSwitched: Boolean,
    )

    suspend fun identify(identifier: String, profileData: JsonObject? = null): Result<IdentifyResult> {
        // Thrown directly rather than returned as a failure, and before the lock is taken.
        require(identifier.isNotEmpty()) { "identify(identifier): identifier must be a non-empty string" }

        return mutex.withLock {
            // A missing credential is the only path that returns Result.failure.
            val creds = credentialsStore.read()
                ?: return@withLock Result.failure(
                    IllegalStateException("Credential not found! Please wait for Swan to register the device!"),
                )

            // Short-circuit: already identified as this exact identifier.
            // No need to re-send a userLogin event.
            if (creds.currentCDID != null && creds.identifier == identifier) {
                Log.d(TAG, "Identify: SDK already identified as '$identifier', skipping (no network call).")
                return@withLock Result.success(
                    IdentifyResult(CDID = creds.currentCDID, profileSwitched = false),
                )
            }

            // Transport errors, non-2xx codes and decode problems all end as a success result with
            // the old CDID; callers cannot tell failure from "no change" here.
            val responseResult = runCatching { postIdentify(creds, identifier, profileData) }
            responseResult.exceptionOrNull()?.let { error ->
                Log.w(TAG, "Identify: server request failed — SDK identity unchanged, will retry on next identify() call: ${error.message}")
            }
            val response = responseResult.getOrNull()

            return@withLock when {
                response != null && response.success -> {
                    val first = response.results.firstOrNull()
                    val resolvedCDID = first?.CDID
                    val profileSwitched = first?.profileSwitched == true
                    // Only a switch carrying a non-empty CDID replaces currentCDID; otherwise the
                    // previous value, possibly null, is kept.
                    val newCurrent: String? = when {
                        profileSwitched && !resolvedCDID.isNullOrEmpty() -> resolvedCDID
                        else -> creds.currentCDID
                    }
                    // The identifier is saved even without a switch, so a repeat call with it
                    // short-circuits later only if currentCDID is non-null. The stored credentials
                    // are read again so changes saved during the request are kept.
                    val updated = (credentialsStore.read() ?: creds).copy(
                        currentCDID = newCurrent,
                        identifier = identifier,
                    )
                    credentialsStore.save(updated)

                    // Compares against the CDID read before the save, so the listener fires only
                    // on a real change; the same CDID coming back with profileSwitched still set
                    // does not fire it.
                    if (profileSwitched && !resolvedCDID.isNullOrEmpty() && resolvedCDID != creds.currentCDID) {
                        Log.d(TAG, "Identify: profile switched on server (${creds.currentCDID ?: "anonymous"} → $resolvedCDID).")
                        // Runs after the save and while the mutex is held, so anything the
                        // listener reads from the store already holds the new CDID.
                        identifierChangedListener?.invoke(resolvedCDID)
                    }

                    // When the server returns a CDID without a switch, the result reports that
                    // CDID while the stored currentCDID stays unchanged.
                    Result.success(
                        IdentifyResult(
                            CDID = resolvedCDID ?: newCurrent,
                            profileSwitched = profileSwitched,
                        ),
                    )
                }
                response == null -> {
                    // Request failed, decode failed or missing body. Fault tolerant — leave auth alone.
                    Result.success(IdentifyResult(CDID = creds.currentCDID, profileSwitched = false))
                }
                else -> {
                    // Server answered with success == false. Same fault-tolerance behavior.
                    Log.w(TAG, "Identify: no successful response from server — SDK identity unchanged.")
                    Result.success(IdentifyResult(CDID = creds.currentCDID, profileSwitched = false))
                }
            }
        }
    }

    /**
     * Hits `/v2/trackEvent?appId=...` with the consolidated batch payload.
     *
     * NOT wrapped in `runCatching` — IO exceptions (network errors, non-2xx
     * HTTP responses) propagate so [identify] can surface the failure to
     * the caller. The caller is responsible for catching and leaving
     * credentials unchanged.
     */
    private suspend fun postIdentify(
        creds: SwanCredentials,
        identifier: String,
        profileData: JsonObject?,
    ): EventBatchResponse? = withContext(Dispatchers.IO) {
        // Config is read once, so every config field in this payload comes from the same snapshot.
        val cfg = configRef.get()
        val device = deviceInfoProvider()
        val epochMs = clock()
        val payload = buildIdentifyPayload(
            appId = appId,
            sdkVersion = sdkVersion,
            creds = creds,
            identifier = identifier,
            profileData = profileData,
            eventId = idGenerator(),
            timestamp = epochMs,
            timeOfLogin = isoUtc(epochMs),
            sessionId = sessionManager.getId(),
            config = cfg,
            deviceInfo = device,
        )
        val body = JSON.encodeToString(JsonObject.serializer(), payload)
        val url = "$baseUrl$PATH_TRACK_EVENT?appId=$appId"
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody(MEDIA_TYPE_JSON))
            .build()

        // execute() blocks, which is why this runs on Dispatchers.IO; use closes the response on
        // every path, including the throw.
        client.okHttp.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Caught by runCatching in identify, which leaves credentials untouched.
                throw IllegalStateException("identify HTTP ${response.code} ${response.message}")
            }
            val raw = response.body?.string().orEmpty()
            // An empty body or one that fails to decode yields null and is handled as "no change".
            if (raw.isEmpty()) return@use null
            runCatching { JSON.decodeFromString(EventBatchResponse.serializer(), raw) }.getOrNull()
        }
    }

    companion object {
        private const val TAG = "Swan.Identify"
        private const val PATH_TRACK_EVENT = "/v2/trackEvent"
        private val MEDIA_TYPE_JSON = "application/json".toMediaType()
        /**
         * ignoreUnknownKeys lets responses carry fields EventBatchResponse does not declare.
         */
        internal val JSON = Json {
            ignoreUnknownKeys = true
            explicitNulls = true
            encodeDefaults = true
        }

        /**
         * Build the JSON object in the consolidated batch shape sent to
         * `/v2/trackEvent`.
         */
        internal fun buildIdentifyPayload(
            appId: String,
            sdkVersion: String,
            creds: SwanCredentials,
            identifier: String,
            profileData: JsonObject?,
            eventId: String,
            timestamp: Long,
            timeOfLogin: String,
            sessionId: String,
            config: EventConfig,
            deviceInfo: EventEnrichment.DeviceInfo,
        ): JsonObject {
            // userId = currentCDID, falling back to generatedCDID
            val userId = creds.currentCDID ?: creds.generatedCDID
            val common = buildJsonObject {
                put("appId", appId)
                put("deviceId", creds.deviceId)
                put("sdkVersion", sdkVersion)
                put("platform", deviceInfo.platform)
            }
            val event = buildJsonObject {
                put("id", eventId)
                put("name", "userLogin")
                put("timestamp", timestamp)
                put(
                    "data",
                    buildJsonObject {
                        put("timeOfLogin", timeOfLogin)
                        put("identifier", identifier)
                        // profileData is always present in the payload, written as an explicit
                        // null when absent.
                        if (profileData != null) {
                            put("profileData", profileData)
                        } else {
                            put("profileData", JsonNull)
                        }
                        put("platform", deviceInfo.platform)
                        put("osModal", deviceInfo.osModal)
                        put("deviceModal", deviceInfo.deviceModal)
                        put("deviceBrand", deviceInfo.deviceBrand)
                        put("country", config.country)
                        put("currency", config.currency)
                        put("businessUnit", config.businessUnit)
                        put("sessionId", sessionId)
                    },
                )
                // Falls back to generatedCDID, so userId is set even before any server-assigned
                // CDID exists.
                put("userId", userId)
                // Likewise currentCDID is always sent, as an explicit null before any switch has
                // been applied.
                if (creds.currentCDID != null) {
                    put("currentCDID", creds.currentCDID)
                } else {
                    put("currentCDID", JsonNull)
                }
                put("generatedCDID", creds.generatedCDID)
                put("skipEmission", true)
            }
            return buildJsonObject {
                put("common", common)
                // Always exactly one event, matching isBatch = false.
                put("events", buildJsonArray { add(event) })
                put("isBatch", false)
            }
        }

        internal fun isoUtc(epochMs: Long): String {
            // A new formatter per call, since SimpleDateFormat is not thread-safe. Locale.US keeps
            // ASCII digits; for example 1500 ms gives a time part of 00:00:01.500Z.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            // Forced to UTC so the literal 'Z' suffix matches the actual offset.
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            return fmt.format(Date(epochMs))
        }
    }
}
