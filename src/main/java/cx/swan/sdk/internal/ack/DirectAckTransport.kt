package cx.swan.sdk.internal.ack

import android.util.Log
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Bare-bones OkHttp POST that ships a push-tracking ACK directly to the
 * webhook URL without going through the SDK singleton.
 *
 * One [OkHttpClient], one header, one body. The caller supplies both the
 * webhook URL and the device id.
 *
 * Failure handling: exceptions are caught and returned as `false`.
 */
class DirectAckTransport(
    private val webhookUrl: String,
    private val client: OkHttpClient = defaultClient(),
) {
    /**
     * POSTs [payload] to the webhook URL, using [AckPayload.deviceId] for the
     * `X-Swan-Device-Id` header.
     *
     * @return `true` iff the server responded with 2xx. Any transport-level
     *         exception or non-2xx status returns `false`; the exception is
     *         logged at `Log.w` and swallowed.
     */
    fun post(payload: AckPayload): Boolean = post(payload.deviceId, payload.toJsonObject())

    /**
     * Lower-level overload for callers who have already built a wire body.
     * The [deviceId] is used verbatim as the `X-Swan-Device-Id` header.
     */
    fun post(deviceId: String, body: JsonObject): Boolean {
        // webhookUrl is used verbatim and PATH_MOBILE_PUSH_TRACKING is not appended here. A
        // malformed URL throws from url() before the try, so it is not turned into false.
        val request = Request.Builder()
            .url(webhookUrl)
            .post(body.toString().toRequestBody(MEDIA_TYPE_JSON))
            .header(HEADER_DEVICE_ID, deviceId)
            .build()

        return try {
            // execute() blocks the calling thread for up to the 10-second call timeout.
            client.newCall(request).execute().use { response ->
                val ok = response.isSuccessful
                if (!ok) {
                    Log.w(TAG, "ACK POST failed — HTTP ${response.code} ${response.message}")
                }
                response.body?.close()
                ok
            }
        } catch (e: Exception) {
            // A timeout surfaces as an IOException and lands here. Only the message is logged, not
            // the stack trace.
            Log.w(TAG, "ACK POST exception: ${e.message}")
            false
        }
    }

    /**
     * defaultClient() runs for each DirectAckTransport built without a client, so every
     * default-argument send() builds a fresh OkHttpClient with its own connection pool.
     */
    companion object {
        private const val TAG = "Swan.Ack"
        const val HEADER_DEVICE_ID = "X-Swan-Device-Id"
        const val PATH_MOBILE_PUSH_TRACKING = "/mobile-push-tracking"
        private val MEDIA_TYPE_JSON = "application/json".toMediaType()

        /** 10-second timeout. */
        private const val TIMEOUT_MS = 10_000L

        /**
         * OkHttp client with no cache, no extra interceptors, and a 10-second
         * call, connect, read and write timeout. A new client is built per call.
         */
        internal fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .callTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()
    }
}
