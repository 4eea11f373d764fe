package dev.renbeza.core

import java.net.URI
import java.net.URLDecoder

/**
 * A named, shareable first-connect bundle:
 *
 *     renbeza://pair?server=<id>&name=<name>&code=<pairCode>&url=<url>...&key=<key>&relay=<url>
 *
 * `server` and `code` are required; `name` falls back to the server id, and
 * `url`, `key` and `relay` are optional.
 */
data class PairingLink(
    val serverId: String,
    /** The human label for the instance; defaults to the server id. */
    val name: String,
    /** Pair code as returned by [PairingCode.normalize]. */
    val code: String,
    /** Candidate URLs in the order they appear in the link. */
    val urls: List<String>,
    /** Public key from the `key` parameter, when present. */
    val publicKey: String?,
    /** Push relay URL from the `relay` parameter, when present. */
    val relayUrl: String?,
) {
    /** Convert the bundle into a saved [Host]. */
    fun host(): Host = Host(
        id = serverId,
        name = name,
        urls = urls,
        publicKey = publicKey,
        relayUrl = relayUrl,
    )

    companion object {
        fun parse(text: String): PairingLink? {
            val trimmed = text.trim()
            val uri = try { URI(trimmed) } catch (e: Exception) { return null }
            if (!uri.scheme.equals("renbeza", ignoreCase = true)) return null
            // The hierarchical form (renbeza://pair) carries the command in the host; otherwise read it from the scheme-specific part.
            val command = uri.host ?: uri.schemeSpecificPart.substringBefore('?').trimStart('/')
            if (!command.equals("pair", ignoreCase = true)) return null
            val raw = uri.rawQuery ?: return null

            val entries = raw.split('&').mapNotNull { pair ->
                if (pair.isEmpty()) null
                else {
                    val k = pair.substringBefore('=')
                    val v = if (pair.contains('=')) pair.substringAfter('=') else ""
                    decode(k) to decode(v)
                }
            }
            fun first(name: String) = entries.firstOrNull { it.first == name }?.second?.takeIf(String::isNotEmpty)
            val serverId = first("server") ?: return null
            return PairingLink(
                serverId = serverId,
                name = first("name") ?: serverId,
                code = PairingCode.normalize(first("code") ?: return null),
                urls = entries.filter { it.first == "url" }.map { it.second }.filter(String::isNotBlank),
                publicKey = first("key"),
                relayUrl = first("relay"),
            )
        }

        private fun decode(s: String): String =
            URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    }
}
