/*
 * Routes host HTTP exchanges and WebSocket streams over one shared RelayConnection that is opened
 * on first use and reopened once it reports closed. connection() checks for a live connection
 * without locking, then opens one under the mutex, so concurrent callers share a single handshake.
 * exchange bounds each request by requestTimeoutMillis and turns timeouts and relay response
 * errors into ApiException.Transport. openSocket returns at once, either with a stream on a live
 * connection or with a PendingSocket that a coroutine on the transport's scope fills in after
 * connecting. close() marks the transport closed, cancels that scope and drops the connection.
 */
package dev.renbeza.core.relay

import dev.renbeza.core.ApiException
import dev.renbeza.core.HostTransport
import dev.renbeza.core.HttpAnswer
import dev.renbeza.core.TransportRequest
import dev.renbeza.core.TransportSocket

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.OkHttpClient

/**
 * [HostTransport] that reaches the host through a relay connection, authenticated against the
 * server's 32-byte public key.
 *
 * The [connection] opens lazily and is shared across calls. A closed connection reopens on the
 * next call.
 */
class RelayTransport(
    private val relayUrl: String,
    private val serverId: String,
    serverPublicKey: String,
    private val client: OkHttpClient,
    private val connectTimeoutMillis: Long = 15_000,
    private val requestTimeoutMillis: Long = 15_000,
) : HostTransport {
    /**
     * The init block requires this decoded key to be exactly 32 bytes, so any other length makes
     * construction throw IllegalArgumentException.
     */
    private val publicKey = RelayConnection.decodeKey(serverPublicKey)
    private val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed socket-opening coroutine from cancelling the others; all of
     * them stop when close() cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Volatile so the unlocked fast paths in connection() and openSocket see a connection stored
     * by another thread.
     */
    @Volatile private var connection: RelayConnection? = null

    @Volatile private var closed = false

    init {
        require(publicKey.size == 32) { "The server public key is 32 bytes." }
    }

    override val description: String get() = "relay $relayUrl"

    override val isRelay: Boolean get() = true

    /** The live connection, handshake included; a new one is opened under the lock when none is open. */
    suspend fun connection(): RelayConnection {
        connection?.takeIf { !it.isClosed }?.let { return it }
        return mutex.withLock {
            // Once close() has run, a caller that reaches the lock gets an IOException instead of
            // a new connection.
            if (closed) throw IOException("The relay transport is closed.")
            // Checked again because another caller may have opened a connection while this one
            // waited for the lock.
            connection?.takeIf { !it.isClosed }?.let { return@withLock it }
            val fresh = RelayConnection.connect(relayUrl, serverId, publicKey, client, connectTimeoutMillis)
            connection = fresh
            // A close() that ran during the handshake had nothing to close yet; this one is closed
            // here.
            if (closed) {
                fresh.close()
                connection = null
                throw IOException("The relay transport is closed.")
            }
            fresh
        }
    }

    override suspend fun exchange(request: TransportRequest): HttpAnswer {
        val connection = connection()
        return try {
            // The body is decoded as UTF-8, and withTimeout covers only the request, not the
            // connect done above.
            val response = withTimeout(requestTimeoutMillis) { connection.request(request) }
            HttpAnswer(response.status, "", response.body.decodeToString())
        } catch (_: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so converting it keeps a
            // slow host from looking like cancellation of the caller.
            throw ApiException.Transport("The host did not answer through the relay in time.")
        } catch (e: RelayResponseException) {
            throw ApiException.Transport(e.message ?: "The host's response failed.")
        }
    }

    override fun openSocket(
        path: String,
        headers: Map<String, String>,
        listener: TransportSocket.Listener,
    ): TransportSocket {
        // A connection already in hand: open the stream on it directly.
        connection?.takeIf { !it.isClosed }?.let {
            return it.openWebSocket(path, headers, listener)
        }
        // Otherwise connect on our own scope and attach the stream once it opens; a close or
        // cancel that lands before then is applied on attach.
        val pending = PendingSocket(listener)
        // Both the connect and the stream open run here, so openSocket never suspends or blocks
        // its caller.
        scope.launch {
            val opened = try {
                val connection = connection()
                connection.openWebSocket(path, headers, listener)
            } catch (e: Exception) {
                // Any failure to connect or open is reported through the listener, never thrown to
                // the openSocket caller.
                pending.failed(e.message ?: "could not reach the relay")
                return@launch
            }
            pending.attach(opened)
        }
        return pending
    }

    override fun close() {
        closed = true
        scope.cancel()
        connection?.close()
        connection = null
    }

    /**
     * A socket placeholder held between "caller asked for one" and "relay handshake finished".
     * Until the stream attaches, send returns false; a close or cancel made before then cancels
     * the stream once it attaches.
     */
    private class PendingSocket(private val listener: TransportSocket.Listener) : TransportSocket {
        private val lock = Any()
        private var real: TransportSocket? = null
        /**
         * Set by close or cancel, which may arrive before the stream exists.
         */
        private var cancelled = false
        /**
         * Keeps the failure report to a single call.
         */
        private var done = false

        fun attach(socket: TransportSocket) {
            val cancel: Boolean
            synchronized(lock) {
                // A stream that arrives after cancellation is not stored, so later sends return
                // false.
                if (!cancelled) real = socket
                cancel = cancelled
            }
            // Cancelled while connecting: release the stream that just opened.
            if (cancel) socket.cancel()
        }

        fun failed(reason: String) {
            val report: Boolean
            synchronized(lock) {
                // A failure is reported only if the caller has not closed or cancelled and no
                // stream is attached.
                report = !cancelled && !done && real == null
            }
            if (report) {
                done = true
                listener.onFailure(reason, null)
            }
        }

        override fun send(text: String): Boolean =
            synchronized(lock) { real }?.send(text) ?: false

        override fun close(code: Int, reason: String): Boolean {
            val toClose: TransportSocket?
            synchronized(lock) {
                cancelled = true
                toClose = real
            }
            // With no stream yet this returns true: the close is recorded and attach then cancels
            // the stream.
            return toClose?.close(code, reason) ?: true
        }

        override fun cancel() {
            val toCancel: TransportSocket?
            synchronized(lock) {
                cancelled = true
                toCancel = real
            }
            toCancel?.cancel()
        }
    }
}
