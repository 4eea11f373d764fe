/*
 * Describes a paired host as serializable data and derives from it the order in which its
 * addresses are tried and whether the relay can reach it.
 */
package dev.renbeza.core

import kotlinx.serialization.Serializable

/**
 * A paired machine and the ways to reach it.
 */
@Serializable
data class Host(
    // Host identity. Empty for a pairing migrated from a bare server address;
    // such a host cannot use the relay.
    val id: String,
    val name: String,
    // Every URL we know for the host.
    val urls: List<String>,
    val token: String? = null,
    // Identity key expected at the other end; required for relay use.
    val publicKey: String? = null,
    // Relay URL, when the server has one configured.
    val relayUrl: String? = null,
    // The address this client last reached the host at; tried first.
    val lastUrl: String? = null,
) {
    /**
     * The last reached URL leads, and distinct keeps first occurrences, so lastUrl b with urls [a,
     * b] gives [b, a].
     */
    val candidates: List<String> get() = (listOfNotNull(lastUrl) + urls).distinct()

    /**
     * A host built by migrated has an empty id, so it never qualifies.
     */
    val canUseRelay: Boolean
        get() = !relayUrl.isNullOrBlank() && !publicKey.isNullOrBlank() && id.isNotEmpty()

    companion object {
        /** A pairing saved before host identity existed: one URL, nothing else. */
        fun migrated(address: ServerAddress) = Host(id = "", name = address.host, urls = listOf(address.baseUrl))
    }
}
