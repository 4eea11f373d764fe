/*
 * Normalizes a typed server address once, in the constructor, then derives every HTTP and
 * WebSocket URL from the stored base so callers all see one form. Equality and hashing use only
 * that base, so inputs differing just by trailing slashes or scheme case compare equal.
 */
package dev.renbeza.core

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A normalized server base URL plus the URL builders endpoints share:
 * bare `http`/`https` only, trailing slashes stripped, query keys and values
 * percent-escaped.
 *
 * The constructor throws ApiException.InvalidServerUrl for an unusable address.
 */
class ServerAddress(raw: String) {
    val baseUrl: String
    val host: String

    init {
        var candidate = raw.trim()
        // No scheme means plain HTTP.
        if (!candidate.contains("://")) candidate = "http://$candidate"
        while (candidate.endsWith("/") && !candidate.endsWith("://")) {
            candidate = candidate.dropLast(1)
        }
        // Always found, because the step above guarantees "://" is present.
        val schemeEnd = candidate.indexOf("://")
        val scheme = candidate.substring(0, schemeEnd).lowercase()
        // The tail keeps its leading "://", so scheme plus tail rebuilds the URL with a lowercased
        // scheme.
        val tail = candidate.substring(schemeEnd)
        if (scheme != "http" && scheme != "https") {
            throw ApiException.InvalidServerUrl(raw)
        }
        // Trim removed only the ends, so inner whitespace is rejected here before parsing.
        if (tail.any { it.isWhitespace() }) {
            throw ApiException.InvalidServerUrl(raw)
        }
        val parsed = (scheme + tail).toHttpUrlOrNull()
            ?: throw ApiException.InvalidServerUrl(raw)
        if (parsed.host.isEmpty()) throw ApiException.InvalidServerUrl(raw)
        baseUrl = scheme + tail
        host = parsed.host
    }

    /**
     * The path is appended verbatim after a base with no trailing slash, so it must start with "/"
     * and be escaped already. For example, a query of q to "a b" yields "/x?q=a%20b".
     */
    fun url(path: String, query: Map<String, String> = emptyMap()): String {
        if (query.isEmpty()) return baseUrl + path
        val q = query.entries.joinToString("&") { (k, v) ->
            "${queryEscape(k)}=${queryEscape(v)}"
        }
        return "$baseUrl$path?$q"
    }

    fun socketUrl(target: TerminalTarget, cols: Int, rows: Int): String =
        socketUrl(target.socketPath(cols, rows))

    fun socketUrl(path: String): String {
        return (baseUrl + path).let { http ->
            if (http.startsWith("https://")) "wss://" + http.removePrefix("https://")
            else "ws://" + http.removePrefix("http://")
        }
    }

    override fun equals(other: Any?): Boolean =
        other is ServerAddress && other.baseUrl == baseUrl

    override fun hashCode(): Int = baseUrl.hashCode()

    override fun toString(): String = baseUrl
}
