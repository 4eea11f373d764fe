package dev.renbeza.core

/**
 * The authenticated way to reach one host: choose a transport, carry its
 * credential.
 */
interface HostLink {
    /** Capabilities negotiated for the transport; null when unknown. */
    val capabilities: Set<String>? get() = null

    /** [transport] broke mid-flight. Implementations may demote it; the default does nothing. */
    fun transportFailed(transport: HostTransport) {}

    /** The bearer token for the host, if any. */
    val token: String?
    val authHeaders: Map<String, String> get() = token?.let { mapOf("authorization" to "Bearer $it") } ?: emptyMap()

    /** A transport for this host. */
    suspend fun transport(): HostTransport

    /** The transport chosen by the last [transport] call, if any. */
    val cachedTransport: HostTransport?
}
