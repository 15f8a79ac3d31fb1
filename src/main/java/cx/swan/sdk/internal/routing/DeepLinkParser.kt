package cx.swan.sdk.internal.routing

import android.util.Log

import java.net.URLDecoder

/**
 * Parses a deep-link URL into a [Parsed] value.
 *
 * The parser is lenient: malformed bits (empty values, invalid
 * percent encodings, missing `=`) are tolerated and returned with whatever
 * was decodable. A URL that cannot be parsed at all returns `null` and logs
 * a warning — it never throws.
 */
internal object DeepLinkParser {

    private const val TAG = "Swan.DeepLink"

    internal data class Parsed(
        val path: String,
        val params: Map<String, String>,
        val swanCommId: String?,
        val swanLinkId: String?,
        val swanMedium: String?,
        val swanCarousel: Boolean,
        val swanItemIndex: String?,
        val nonSwanParams: Map<String, String>,
    ) {
        /**
         * Only the comm id decides this; a link carrying just swan_link_id is not a Swan link.
         */
        val isSwanLink: Boolean get() = !swanCommId.isNullOrBlank()
    }

    fun parse(url: String?): Parsed? {
        if (url.isNullOrBlank()) return null
        return try {
            val trimmed = url.trim()
            // Split off the query; a fragment after it is stripped later in parseQuery, and one
            // with no query before it is stripped here.
            val queryStart = trimmed.indexOf('?')
            val withoutQuery = if (queryStart == -1) trimmed.substringBefore('#') else trimmed.substring(0, queryStart)
            val query = if (queryStart == -1) "" else trimmed.substring(queryStart + 1)

            val path = resolvePath(withoutQuery)

            val params = parseQuery(query)

            Parsed(
                path = path,
                params = params,
                swanCommId = nullIfBlank(params["swan_comm_id"]),
                swanLinkId = nullIfBlank(params["swan_link_id"]),
                swanMedium = nullIfBlank(params["swan_medium"]),
                swanCarousel = params["swan_carousel"] == "1",
                swanItemIndex = nullIfBlank(params["swan_item_index"]),
                nonSwanParams = params.filterKeys { !it.startsWith("swan_") },
            )
        } catch (t: Throwable) {
            Log.w(TAG, "DeepLinkParser.parse failed for url='$url': ${t.message}")
            null
        }
    }

    private fun resolvePath(withoutQuery: String): String {
        val schemeEnd = withoutQuery.indexOf("://")
        // Zero covers "://x" with an empty scheme; like a URL with no scheme, it is returned
        // unchanged as the path.
        if (schemeEnd <= 0) return withoutQuery
        val scheme = withoutQuery.substring(0, schemeEnd).lowercase()
        val afterScheme = withoutQuery.substring(schemeEnd + 3)
        // Only http/https strip the authority; custom schemes keep authority
        // and path contiguous.
        if (scheme == "http" || scheme == "https") {
            val firstSlash = afterScheme.indexOf('/')
            if (firstSlash == -1) return "/"
            return afterScheme.substring(firstSlash)
        }
        // swan://host/path → /host/path.
        return "/$afterScheme"
    }

    private fun parseQuery(rawQuery: String): Map<String, String> {
        if (rawQuery.isEmpty()) return emptyMap()
        // Fragment (#...) ends the query.
        val hashIdx = rawQuery.indexOf('#')
        val cleanQuery = if (hashIdx == -1) rawQuery else rawQuery.substring(0, hashIdx)
        if (cleanQuery.isEmpty()) return emptyMap()

        val out = LinkedHashMap<String, String>()
        for (pair in cleanQuery.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            if (eq == -1) {
                // Bare key with no value — store as empty.
                val key = decode(pair)
                if (key.isNotEmpty()) out[key] = ""
                continue
            }
            val key = decode(pair.substring(0, eq))
            val value = decode(pair.substring(eq + 1))
            // A repeated key keeps the last value but its first position in iteration order, e.g.
            // "a=1&b=2&a=3" gives {a=3, b=2}.
            if (key.isNotEmpty()) out[key] = value
        }
        return out
    }

    private fun decode(s: String): String = try {
        // URLDecoder treats '+' as space (form-encoded); preserve a literal
        // '+' by pre-encoding it first.
        URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    } catch (_: Throwable) {
        // An invalid escape such as "%zz" makes the whole string come back raw, with no part of it
        // decoded.
        s
    }

    private fun nullIfBlank(value: String?): String? =
        if (value.isNullOrBlank()) null else value
}
