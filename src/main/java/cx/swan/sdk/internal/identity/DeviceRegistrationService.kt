/*
 * Resolves device credentials, either from the credentials store or through a registration request
 * to the backend. registerDevice runs on the IO dispatcher and returns cached credentials when the
 * store has them. Otherwise it calls postRegister, which sends a blocking HTTP POST and decodes
 * the JSON reply. It then checks that both ids are present, saves the credentials and returns
 * them. Any exception along that path is logged and returned as a failed Result.
 */
package cx.swan.sdk.internal.identity

import android.util.Log
import cx.swan.sdk.internal.storage.CredentialsStore
import cx.swan.sdk.internal.storage.SwanCredentials
import cx.swan.sdk.internal.transport.SwanHttpClient
import cx.swan.sdk.internal.wire.DeviceDetails
import cx.swan.sdk.internal.wire.DeviceRegisterRequest
import cx.swan.sdk.internal.wire.DeviceRegisterResponse
import cx.swan.sdk.internal.wire.LocationPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Issues the first-launch handshake against
 * `POST /v2/device/register`.
 *
 * Loads cached credentials when present; otherwise calls the backend
 * to mint a deviceId + generatedCDID, persists them, and returns them.
 */
class DeviceRegistrationService(
    private val appId: String,
    private val baseUrl: String,
    private val client: SwanHttpClient,
    private val store: CredentialsStore,
    private val json: Json = DefaultJson,
    private val ackUrl: String? = null,
) {

    /**
     * Resolve credentials. Loads from cache first; on miss calls the
     * backend and persists the response. Registration failures are
     * logged and returned as a failed [Result].
     */
    suspend fun registerDevice(): Result<SwanCredentials> = withContext(Dispatchers.IO) {
        // Once credentials are saved, later calls return here without any network traffic, for as
        // long as the store keeps returning them.
        val cached = store.read()
        if (cached != null) {
            Log.d(TAG, "Cached credentials present; skipping network call.")
            return@withContext Result.success(cached)
        }
        // Exceptions from the HTTP call, from decoding, from the missing-field checks or from save
        // become a failed Result instead of being thrown.
        runCatching {
            val raw = postRegister()
            val deviceId = raw.deviceId
                ?: error("device-register response missing deviceId")
            val generatedCdid = raw.generatedCDID
                ?: error("device-register response missing generatedCDID")
            // currentCDID always starts as null here, and ackUrl is copied from the constructor
            // instead of coming from the response.
            val credentials = SwanCredentials(
                appId = appId,
                deviceId = deviceId,
                generatedCDID = generatedCdid,
                currentCDID = null,
                ackUrl = ackUrl,
            )
            // Saving happens only after both ids are checked, so a partial response is never
            // stored.
            store.save(credentials)
            credentials
        }.onFailure { t ->
            Log.w(TAG, "Device registration failed: ${t.message}")
        }
    }

    private fun postRegister(): DeviceRegisterResponse {
        val body = DeviceRegisterRequest(
            deviceDetails = DeviceDetails(location = LocationPayload()),
            platform = PLATFORM_ANDROID,
            purpose = PURPOSE_REGISTER,
        )
        val payload = json.encodeToString(DeviceRegisterRequest.serializer(), body)
        // The path and the appId query parameter are appended to baseUrl exactly as given.
        val url = baseUrl + PATH_REGISTER + "?appId=" + appId
        val request = Request.Builder()
            .url(url)
            .post(payload.toRequestBody(MEDIA_TYPE_JSON))
            .build()
        // execute blocks the calling thread, which is why registerDevice switches to
        // Dispatchers.IO. The use block closes the response on success and on error.
        client.okHttp.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                error("device-register HTTP ${response.code} ${response.message}")
            }
            val text = response.body?.string() ?: error("device-register response body empty")
            return json.decodeFromString(DeviceRegisterResponse.serializer(), text)
        }
    }

    companion object {
        private const val TAG = "Swan.DeviceReg"
        private const val PATH_REGISTER = "/v2/device/register"
        private val MEDIA_TYPE_JSON = "application/json".toMediaType()

        /** `platform` wire value. */
        const val PLATFORM_ANDROID: String = "android"

        /** `purpose` wire value. */
        const val PURPOSE_REGISTER: String = "register_device"

        internal val DefaultJson: Json = Json {
            // Tolerate unknown fields in response payloads.
            ignoreUnknownKeys = true
            // These settings leave null-valued properties and properties at their default values
            // out of the encoded request.
            explicitNulls = false
            encodeDefaults = false
        }
    }
}
