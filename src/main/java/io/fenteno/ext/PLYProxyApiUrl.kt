package io.fenteno.ext

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Validates a proxy API URL as written and, only when it is a usable https
 * base URL, returns the canonical base the client will use: the parsed form
 * with its path carrying exactly one trailing slash, so the client appends
 * its API paths instead of replacing them.
 *
 * Returns null and logs the reason when the URL is rejected.
 */
internal fun normalizeProxyApiUrl(url: String): String? {
    if (url.isBlank()) {
        rejectProxyApiUrl(url, "it is blank")
        return null
    }
    // The same parser the HTTP client uses; the canonical base is the
    // normalized URL, so its path is already percent-encoded the way the
    // client will send it.
    val parsed = url.toHttpUrlOrNull()
    if (parsed == null) {
        rejectProxyApiUrl(url, "the HTTP client cannot use it as a base URL")
        return null
    }
    if (parsed.scheme != "https") {
        rejectProxyApiUrl(url, "only https is supported")
        return null
    }

    // The parser can derive a host leniently from malformed input, so the
    // host is also checked as written.
    val host = writtenAuthority(url)
    if (host.isNullOrEmpty()) {
        rejectProxyApiUrl(url, "it has no host")
        return null
    }

    // A base URL, not an endpoint: the client appends its API paths, so a
    // query or a fragment cannot be kept.
    if (parsed.query != null || parsed.fragment != null) {
        rejectProxyApiUrl(url, "a base URL cannot carry a query or a fragment")
        return null
    }

    // A base URL cannot carry credentials; they are rejected rather than
    // stripped.
    if (parsed.username.isNotEmpty() || parsed.password.isNotEmpty()) {
        rejectProxyApiUrl(
            url,
            "a base URL cannot carry credentials — authenticate with a header",
        )
        return null
    }

    // ONE trailing slash, added only when absent, so "https://host" and
    // "https://host/" produce the same canonical value.
    return if (parsed.encodedPath.endsWith("/")) {
        parsed.toString()
    } else {
        // encodedPath is set with the slash appended to the encoded form, so percent-escapes
        // already in the path are not encoded a second time.
        parsed.newBuilder()
            .encodedPath("${parsed.encodedPath}/")
            .build()
            .toString()
    }
}

/**
 * The url as shown in the rejection log: the query and the fragment are
 * dropped and any userInfo is masked.
 */
private fun redactProxyApiUrl(url: String): String =
    url.substringBefore('?')
        .substringBefore('#')
        .let { prefix ->
            val schemeEnd = prefix.indexOf("://")
            // Without "://" there is no authority to mask, so the prefix is logged as is; any text
            // that only looks like userInfo stays visible in that case.
            if (schemeEnd < 0) return@let prefix
            val authorityStart = schemeEnd + "://".length
            // userInfo ends at the authority's last '@', since a password may hold an unencoded one.
            prefix.lastIndexOf('@', prefix.indexOf('/', authorityStart).let { if (it < 0) prefix.length else it })
                .takeIf { it >= authorityStart }
                ?.let { at ->
                    prefix.substring(0, authorityStart) + "***@" + prefix.substring(at + 1)
                }
                ?: prefix
        }

/**
 * The raw url never reaches the log; only the redacted form with query, fragment and userInfo
 * removed is printed.
 */
private fun rejectProxyApiUrl(url: String, reason: String) = PLYLogger.e(
    "Ignoring proxy(api = \"${redactProxyApiUrl(url)}\") because $reason. Pass an " +
        "https base URL such as \"https://proxy.example\" — the Fenteno " +
        "API stays on its production host until then.",
)

/**
 * The authority AS WRITTEN: whatever sits between `scheme://` and the
 * first `/`, `?` or `#`, userInfo and port included. Returns null when the
 * url has no `://` or nothing follows it.
 */
private fun writtenAuthority(url: String): String? {
    // Passing "" as the missing-delimiter value makes a url without "://" give an empty start,
    // which is turned into null just below.
    val start = url.substringAfter("://", "")
    if (start.isEmpty()) return null
    val end = start.indexOfAny(charArrayOf('/', '?', '#'))
    return if (end < 0) start else start.substring(0, end)
}
