package cx.swan.sdk.internal.transport

import cx.swan.sdk.internal.ack.DirectAckTransport
import okhttp3.OkHttpClient

/**
 * Shared OkHttp client of the SDK's backend services. [deviceIdProvider] is read on every
 * request; when it gives an id, the request carries it as the `X-Swan-Device-Id` header.
 */
class SwanHttpClient(private val deviceIdProvider: () -> String?) {
    val okHttp: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val deviceId = deviceIdProvider()
            val request = if (deviceId == null) {
                chain.request()
            } else {
                chain.request().newBuilder().header(DirectAckTransport.HEADER_DEVICE_ID, deviceId).build()
            }
            chain.proceed(request)
        }
        .build()
}
