/*
 * Defines what a transport provides: one-shot exchanges answered with HttpAnswer, and long-lived
 * sockets.
 */
package dev.renbeza.core

/**
 * One strategy for carrying requests and sockets to a host.
 */
interface HostTransport {
    /** Short description of the transport. */
    val description: String
    val isRelay: Boolean get() = false

    /** A single request/response exchange with the host. */
    suspend fun exchange(request: TransportRequest): HttpAnswer

    /** Opens a long-lived socket to [path] on the host. */
    fun openSocket(path: String, headers: Map<String, String>, listener: TransportSocket.Listener): TransportSocket

    /**
     * A no-op by default, so transports holding nothing need not override it.
     */
    fun close() {}
}
