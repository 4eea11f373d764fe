/*
 * Both public overloads reduce their input to a Host and delegate to the private claim, which
 * validates the code, opens a HostConnection and sends the pairing request. On direct transports
 * it also fetches server info to cross-check identity and fill in missing keys and relay details.
 * The result merges the server's answer into whatever host details the connection reported
 * meanwhile, and the connection is closed on every path.
 */
package dev.renbeza.core

import okhttp3.OkHttpClient

/** Claims a pairing code with a host and returns the `Host` to remember, token included. */
object Pairing {

    /** Pair using a pairing link. */
    suspend fun claim(
        link: PairingLink,
        deviceName: String,
        client: OkHttpClient = ApiClient.defaultHttpClient(),
    ): Host = claim(link.host(), link.code, deviceName, client)

    /** Pair with an address and code. */
    suspend fun claim(
        url: String,
        code: String,
        deviceName: String,
        client: OkHttpClient = ApiClient.defaultHttpClient(),
    ): Host {
        val address = ServerAddress(url)
        // The empty id makes the later identity checks skip, so any server answering at this
        // address is accepted.
        return claim(Host(id = "", name = address.host, urls = listOf(address.baseUrl)), code, deviceName, client)
    }

    private suspend fun claim(host: Host, code: String, deviceName: String, client: OkHttpClient): Host {
        val normalized = PairingCode.normalize(code)
        if (!PairingCode.isValid(normalized)) {
            // The code is rejected before any connection is opened.
            throw ApiException.Http(400, "A pairing code is 10 letters and digits (XXXXX-XXXXX).")
        }

        // The connection reports updated host details as it learns them.
        var learned = host
        val connection = HostConnection(host, client, onUpdate = { learned = it })
        try {
            val api = ApiClient(connection)
            val transport = connection.transport()
            // Relay transports skip the info request, and any info failure becomes null so pairing
            // still goes ahead.
            val info = if (transport.isRelay) null else runCatching { api.serverInfo() }.getOrNull()
            if (info != null && host.id.isNotEmpty() && info.id != host.id) {
                throw ApiException.Transport("That address is another renbeza server (${info.name}).")
            }

            val claim = api.pair(normalized, deviceName)
            if (host.id.isNotEmpty() && claim.server.id != host.id) {
                throw ApiException.Transport("The host answered as another server (${claim.server.name}).")
            }
            // The copy starts from learned, so updates the connection reported are kept. The
            // host's own public key wins over the claim's, which wins over info's.
            return learned.copy(
                id = claim.server.id,
                name = claim.server.name,
                token = claim.token,
                publicKey = host.publicKey ?: claim.server.publicKey ?: info?.publicKey,
                relayUrl = host.relayUrl ?: info?.relay?.url,
                lastUrl = (connection.cachedTransport as? DirectTransport)?.server?.baseUrl ?: learned.lastUrl,
            )
        } finally {
            // Runs even when a mismatch check throws.
            connection.close()
        }
    }
}
