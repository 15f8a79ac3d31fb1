package cx.swan.sdk.internal.transport

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Reads an HTTP `Retry-After` header: delta-seconds or an HTTP date.
 */
internal object RetryAfter {
    /**
     * Delay in milliseconds, or null when [header] is absent or unreadable so the caller falls
     * back to its own backoff. A date in the past gives 0.
     */
    fun parseToDelayMs(header: String?, nowMs: Long): Long? {
        val value = header?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        value.toLongOrNull()?.let { seconds -> return if (seconds < 0) null else seconds * 1000 }
        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
        format.timeZone = TimeZone.getTimeZone("GMT")
        val dateMs = runCatching { format.parse(value)?.time }.getOrNull() ?: return null
        return (dateMs - nowMs).coerceAtLeast(0L)
    }
}
