/*
 * Chooses and caches the transport used to talk to one host. A call to transport() runs select()
 * under a mutex. select() probes every candidate LAN address at once with a short-timeout client
 * and takes the earliest candidate whose /api/server answer matches the host. It falls back to a
 * relay transport only when no address matches and the host permits relay. The chosen transport
 * and its server info stay cached until transportFailed receives that same transport, and the next
 * transport() then selects again. Identity learned while probing is written back into host and
 * reported through onUpdate.
 */
package dev.renbeza.core

import dev.renbeza.core.relay.RelayTransport
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * A [HostLink] that picks the right transport for a [Host] and hands it out: prefer a reachable LAN address,
 * fall back to relay mode when the host allows it, then remember the winner until it fails. When dialing by address alone
 * ([Host.id] empty) it fills in identity from `/api/server` as a side effect.
 */
class HostConnection(
    host: Host,
    private val client: OkHttpClient = ApiClient.defaultHttpClient(),
    private val onUpdate: (Host) -> Unit = {},
    /** Budget for each parallel reachability probe. Short, because we race several addresses. */
    private val probeTimeoutMillis: Long = 2_000,
    private val relayFactory: (Host) -> HostTransport = { RelayTransport(it.relayUrl!!, it.id, it.publicKey!!, client) },
) : HostLink {
    // Replaced only inside select, when the winning address or the learned identity differs from
    // the current value; @Volatile lets readers on other threads see the newest copy.
    @Volatile
    var host: Host = host
        private set

    @Volatile
    private var current: HostTransport? = null
    @Volatile
    private var info: ServerInfo? = null
    private val mutex = Mutex()

    /** A client reused for the short-timeout probe, derived from [client] so app interceptors carry over. */
    private val probeClient: OkHttpClient by lazy {
        client.newBuilder()
            .connectTimeout(probeTimeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(probeTimeoutMillis, TimeUnit.MILLISECONDS)
            .callTimeout(probeTimeoutMillis, TimeUnit.MILLISECONDS)
            .build()
    }

    override val token: String? get() = host.token
    override val cachedTransport: HostTransport? get() = current

    /** Capabilities from the `/api/server` handshake, or null when none are known. */
    override val capabilities: Set<String>? get() = info?.capabilities?.toSet()

    /** Current transport, selecting one if needed. Concurrent-safe: the probe runs at most once per failure. */
    override suspend fun transport(): HostTransport = current ?: mutex.withLock {
        // Checked again under the lock so callers that queued while another selection ran reuse
        // its result instead of probing a second time.
        current ?: select().also { current = it }
    }

    /** Drop and close a transport that just failed, so the next [transport] re-selects. */
    override fun transportFailed(transport: HostTransport) {
        // The identity comparison means a late failure report for a transport that was already
        // replaced leaves the newer one in place.
        if (current === transport) {
            current = null
            info = null
            transport.close()
        }
    }

    fun close() {
        current?.close()
        current = null
    }

    private suspend fun select(): HostTransport {
        // Probe every address at once and take the first (in candidate order) that identifies as the expected host, instead
        // of probing them one after another -- each unreachable one would otherwise burn its own connect timeout.
        val addresses = host.candidates.mapNotNull { try { ServerAddress(it) } catch (_: ApiException) { null } }
        val winner = coroutineScope {
            val probes = addresses.map { address -> async { probe(address) } }
            var first: Pair<ServerAddress, ServerInfo?>? = null
            // Results are awaited in candidate order, so an earlier address wins even if a later
            // one answers first. A slow earlier probe can delay the choice by up to its timeout.
            for ((i, probe) in probes.withIndex()) {
                val result = probe.await()
                if (result != null) {
                    first = addresses[i] to result.info
                    break
                }
            }
            probes.forEach { probe -> probe.cancel() }   // first good one wins; stop the rest
            first
        }
        if (winner != null) {
            val (address, found) = winner
            var updated = host.copy(lastUrl = address.baseUrl)
            // Identity is filled in only when dialing by address alone. If the server omits its
            // key or relay URL, the existing values are kept.
            if (host.id.isEmpty() && found != null) {
                updated = updated.copy(
                    id = found.id, name = found.name,
                    publicKey = found.publicKey ?: updated.publicKey,
                    relayUrl = found.relay?.url ?: updated.relayUrl,
                )
            }
            // Hosts are compared by value, so onUpdate fires only when some field actually
            // changed.
            if (updated != host) { host = updated; onUpdate(updated) }
            info = found
            return DirectTransport(address, client)
        }

        if (!host.canUseRelay) {
            val name = host.name.ifEmpty { "the host" }
            // With no parseable candidates, the message reads "at any address".
            val addrs = addresses.joinToString { it.baseUrl }.ifEmpty { "any address" }
            throw ApiException.Transport("Can't reach $name at $addrs.")
        }
        val relay = relayFactory(host)
        // Relay is tried only when every LAN address failed. A failed `/api/server` lookup here still keeps the transport;
        // the real exchange will surface any connection error.
        var relayInfo: ServerInfo? = null
        try {
            val response = relay.exchange(
                TransportRequest("GET", "/api/server", mapOf("accept" to "application/json")),
            )
            if (response.status in 200..299) {
                val found = renbezaJson.decodeFromString(ServerInfo.serializer(), response.body)
                // Info whose id differs from the host's is dropped, which leaves capabilities null
                // while the relay transport is still returned.
                relayInfo = found.takeIf { it.id == host.id }
            }
        } catch (e: CancellationException) {
            // The relay was created in this call and has not been cached yet, so it is closed here
            // before cancellation propagates.
            relay.close()
            throw e
        } catch (_: Exception) {
            // Keep the transport; discovery failure must not turn a host that works for real requests into "can't reach".
        }
        info = relayInfo
        return relay
    }

    /** What a positive probe yields: the parsed identity, or null when the address was accepted without one. */
    internal class Probe(val info: ServerInfo?)

    /** Checks `/api/server` at [address]; null when the address isn't usable for this host. */
    internal suspend fun probe(address: ServerAddress): Probe? = try {
        val response = DirectTransport(address, probeClient).exchange(
            TransportRequest("GET", "/api/server", mapOf("accept" to "application/json")),
        )
        /**
         * For example, with host.id empty a non-2xx reply yields Probe(null) and the address is
         * accepted. With host.id "a", a reply claiming id "b" returns null and the address is
         * rejected.
         */
        val info = if (response.status in 200..299) {
            try {
                renbezaJson.decodeFromString(ServerInfo.serializer(), response.body)
            } catch (e: Exception) {
                // Not a readable `/api/server` answer.
                null
            }
        } else {
            null
        }
        when {
            // Claims to be the host we expect.
            info != null && (host.id.isEmpty() || info.id == host.id) -> Probe(info)
            // Dialing by address alone: identity isn't known yet, so the answer is accepted without one.
            host.id.isEmpty() && info == null -> Probe(null)
            // Answered but isn't the host we expect.
            else -> null
        }
    } catch (e: CancellationException) {
        // Rethrown rather than turned into null, so the cancel() that select sends to losing
        // probes ends them instead of being treated as an unreachable address.
        throw e
    } catch (_: Exception) {
        // Unreachable, TLS failure, or timeout. Try the next address.
        null
    }
}
