package cx.swan.sdk.internal.push.templates

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * [ImageFetcher] wrapper that memoises by URL so the same image isn't
 * fetched twice.
 *
 * Memoised entries include `null` results — a failing URL is fetched
 * exactly once.
 */
internal class CachingImageFetcher(
    private val delegate: ImageFetcher,
) : ImageFetcher {

    /**
     * Results are wrapped in [Holder] so `null` bitmaps can be cached
     * ([ConcurrentHashMap] does not accept null values).
     */
    private val cache = ConcurrentHashMap<String, Holder>()

    override fun fetch(url: String): Bitmap? {
        // computeIfAbsent runs the fetch at most once per URL, and concurrent callers for that URL
        // wait for it. Entries are never evicted, so the cache grows with each distinct URL.
        val holder = cache.computeIfAbsent(url) { key ->
            delegateHits.incrementAndGet()
            Holder(delegate.fetch(key))
        }
        return holder.bitmap
    }

    private val delegateHits = AtomicInteger(0)

    /** Number of times the delegate was actually invoked. */
    internal fun delegateHitCount(): Int = delegateHits.get()

    private data class Holder(val bitmap: Bitmap?)
}
