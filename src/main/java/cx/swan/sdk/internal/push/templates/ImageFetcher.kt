package cx.swan.sdk.internal.push.templates

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cx.swan.sdk.internal.SwanLogger
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches a remote image URL into a [Bitmap] for notification
 * rendering.
 *
 * [ImageFetcher.DEFAULT] uses [HttpURLConnection] with short
 * timeouts. Failures log and return null.
 */
internal fun interface ImageFetcher {
    fun fetch(url: String): Bitmap?

    companion object {
        private const val TAG: String = "Swan.ImageFetcher"
        private const val CONNECT_TIMEOUT_MS: Int = 5_000
        private const val READ_TIMEOUT_MS: Int = 5_000

        /** Default production fetcher backed by [HttpURLConnection]. */
        val DEFAULT: ImageFetcher = ImageFetcher { url ->
            if (url.isBlank()) return@ImageFetcher null
            // Malformed URLs, timeouts and HTTP error statuses all throw here and become a logged
            // null.
            runCatching {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = CONNECT_TIMEOUT_MS
                conn.readTimeout = READ_TIMEOUT_MS
                // Java's HttpURLConnection still refuses redirects that switch protocol, such as
                // http to https.
                conn.instanceFollowRedirects = true
                conn.requestMethod = "GET"
                // decodeStream returns null for undecodable data, and that null is returned
                // without a log. The blocking I/O must run off the main thread.
                conn.inputStream.use { stream -> BitmapFactory.decodeStream(stream) }
            }.onFailure { err ->
                SwanLogger.w(TAG, "image fetch failed url=$url: ${err.message}")
            }.getOrNull()
        }

        /** Returns null unconditionally, without performing HTTP. */
        val NULL: ImageFetcher = ImageFetcher { _ -> null }
    }
}
