/*
 * HostLink that always resolves to the one transport it was built with.
 */
package dev.renbeza.core

/** A link pinned to one transport. */
class FixedLink(private val fixed: HostTransport, override val token: String? = null) : HostLink {
    override val cachedTransport: HostTransport
        get() = fixed

    /**
     * Returns without suspending; same instance as cachedTransport.
     */
    override suspend fun transport(): HostTransport = fixed
}
