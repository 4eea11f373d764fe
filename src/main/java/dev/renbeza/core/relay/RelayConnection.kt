package dev.renbeza.core.relay

import dev.renbeza.core.TransportRequest
import dev.renbeza.core.TransportSocket
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * One client session over the relay.
 *
 * The WebSocket is encrypted with Noise_NK and carries the [Tunnel] protocol: HTTP
 * request/response and WebSockets multiplexed by id.
 *
 * Frames are one ciphertext per binary WebSocket message; a logical [TunnelMessage] larger
 * than one frame spans several messages. Sends are serialized so the send cipher's nonce
 * follows the wire order.
 *
 * The whole method surface runs after [connect] has returned, i.e. after the handshake.
 */
class RelayConnection private constructor(
    private val socket: WebSocket,
    private val transport: NoiseTransport,
) {
    private val sendLock = Any()
    private val decoder = TunnelDecoder()
    private val nextId = AtomicInteger(1)
    private val requests = ConcurrentHashMap<Int, PendingRequest>()
    private val sockets = ConcurrentHashMap<Int, RelaySocket>()
    private val closeListeners = mutableListOf<(RelayClosedException) -> Unit>()

    /** Set exactly once, when the session ends; everything in flight fails with it. */
    @Volatile
    var closedWith: RelayClosedException? = null
        private set

    val isClosed: Boolean get() = closedWith != null

    /** Handshake hash of the session. */
    val handshakeHash: ByteArray get() = transport.handshakeHash

    /** One HTTP request over the tunnel, answered whole. */
    suspend fun request(request: TransportRequest): RelayResponse {
        closedWith?.let { throw it }
        require(request.path.startsWith("/")) { """A relay request path starts with "/".""" }

        val id = nextId.getAndIncrement()
        val waiter = PendingRequest()
        requests[id] = waiter
        // A session that ended since the check above may have drained its waiters before this one
        // joined.
        closedWith?.let { requests.remove(id); throw it }
        send(
            TunnelMessage.Req(
                id = id,
                method = request.method.uppercase(),
                path = request.path,
                headers = request.headers.mapKeys { it.key.lowercase() },
                body = request.body,
            )
        )
        return try {
            waiter.result.await()
        } catch (failure: CancellationException) {
            if (requests.remove(id) != null && !isClosed) send(TunnelMessage.ReqCancel(id))
            throw failure
        }
    }

    /**
     * Opens the tunneled WebSocket. Calls map onto `WS_OPEN`/`WS_MSG`/`WS_CLOSE`.
     */
    fun openWebSocket(path: String, headers: Map<String, String>, listener: TransportSocket.Listener): TransportSocket {
        val id = nextId.getAndIncrement()
        val relaySocket = RelaySocket(id, listener)
        // Registered before the check, so a session that ends meanwhile fails this socket either
        // way.
        sockets[id] = relaySocket
        closedWith?.let {
            sockets.remove(id)
            relaySocket.failed(it.message ?: "relay closed", null)
            return relaySocket
        }
        send(TunnelMessage.WsOpen(id, path, headers.mapKeys { it.key.lowercase() }))
        return relaySocket
    }

    /** Runs [listener] when the session ends; immediately, if it already has. */
    fun onClose(listener: (RelayClosedException) -> Unit) {
        val already: RelayClosedException?
        synchronized(closeListeners) {
            already = closedWith
            if (already == null) closeListeners.add(listener)
        }
        already?.let(listener)
    }

    /** Ends the session. */
    fun close(code: Int = 1000, reason: String = "") {
        socket.close(code, reason)
        closedBy(code, reason)
    }

    // ---- wire --------------------------------------------------------------------------

    internal fun send(message: TunnelMessage) {
        if (isClosed) return
        val body = Tunnel.encode(message)
        synchronized(sendLock) {
            for (frame in Tunnel.chunk(body, Tunnel.CHUNK)) {
                if (transport.send.nonce >= NONCE_LIMIT) {
                    close(1000, "nonce limit")
                    return
                }
                socket.send(transport.send.encrypt(frame).toByteString())
            }
        }
    }

    internal fun received(frame: ByteArray) {
        val plaintext: ByteArray
        val messages: List<TunnelMessage>
        try {
            if (transport.receive.nonce >= NONCE_LIMIT) throw NoiseException("nonce limit")
            plaintext = transport.receive.decrypt(frame)
            messages = decoder.push(plaintext)
        } catch (e: Exception) {
            close(CLOSE_PROTOCOL_ERROR, (e.message ?: "protocol error").take(100))
            return
        }
        for (message in messages) dispatch(message)
    }

    internal fun closedBy(code: Int, reason: String) {
        val reached = RelayClosedException(code, reason)
        val listeners: List<(RelayClosedException) -> Unit>
        synchronized(closeListeners) {
            if (closedWith != null) return
            closedWith = reached
            listeners = closeListeners.toList().also { closeListeners.clear() }
        }
        for (waiter in requests.values) waiter.result.completeExceptionally(reached)
        requests.clear()
        for (socket in sockets.values.toList()) socket.failed("relay connection closed", null)
        sockets.clear()
        for (listener in listeners) listener(reached)
    }

    private fun dispatch(message: TunnelMessage) {
        when (message) {
            is TunnelMessage.Res -> {
                val waiter = requests[message.id] ?: return
                if (waiter.body != null) return
                if (message.stream) {
                    // A streamed response is collected in memory, up to MAX_COLLECTED_BODY.
                    waiter.status = message.status
                    waiter.headers = message.headers
                    waiter.body = ByteArrayOutputStream()
                } else {
                    requests.remove(message.id)
                    waiter.result.complete(
                        RelayResponse(message.status, message.headers, message.body ?: ByteArray(0))
                    )
                }
            }
            is TunnelMessage.ResBody -> {
                val waiter = requests[message.id] ?: return
                val collected = waiter.body ?: return
                if (collected.size() + message.bytes.size > MAX_COLLECTED_BODY) {
                    requests.remove(message.id)
                    send(TunnelMessage.ReqCancel(message.id))
                    waiter.result.completeExceptionally(RelayResponseException("The response is too large."))
                    return
                }
                collected.write(message.bytes)
            }
            is TunnelMessage.ResEnd -> {
                val waiter = requests.remove(message.id) ?: return
                val collected = waiter.body
                when {
                    message.error != null ->
                        waiter.result.completeExceptionally(
                            RelayResponseException("The host's response broke: ${message.error}")
                        )
                    collected == null ->
                        waiter.result.completeExceptionally(
                            RelayResponseException("The host ended the response before its head.")
                        )
                    else ->
                        waiter.result.complete(
                            RelayResponse(waiter.status, waiter.headers, collected.toByteArray())
                        )
                }
            }
            is TunnelMessage.WsOpened -> sockets[message.id]?.opened()
            is TunnelMessage.WsError -> sockets.remove(message.id)
                ?.failed("HTTP ${message.status}", message.status)
            is TunnelMessage.WsMsg -> sockets[message.id]?.delivered(message)
            is TunnelMessage.WsClose -> {
                sockets.remove(message.id)?.closedByHost(message.code ?: 1005,
                    message.reason ?: "")
            }
            else -> Unit // messages the client sends are ignored here
        }
    }

    /** One tunneled request awaiting its whole answer. */
    private class PendingRequest {
        val result = CompletableDeferred<RelayResponse>()
        var status = 0
        var headers: Map<String, String> = emptyMap()
        var body: ByteArrayOutputStream? = null
    }

    /** One tunneled WebSocket, as a [TransportSocket]. */
    private inner class RelaySocket(
        val id: Int,
        private val listener: TransportSocket.Listener,
    ) : TransportSocket {
        private val open = AtomicBoolean(false)
        private val ended = AtomicBoolean(false)

        override fun send(text: String): Boolean {
            if (ended.get() || isClosed) return false
            this@RelayConnection.send(TunnelMessage.WsMsg(id, text))
            return true
        }

        override fun close(code: Int, reason: String): Boolean {
            if (!ended.compareAndSet(false, true)) return false
            sockets.remove(id)
            this@RelayConnection.send(TunnelMessage.WsClose(id, code, reason))
            listener.onClosed(code, reason)
            return true
        }

        override fun cancel() {
            // A cancel still tells the host that the stream is gone.
            close(1001, "")
        }

        fun opened() {
            if (!ended.get() && open.compareAndSet(false, true)) listener.onOpen()
        }

        fun delivered(message: TunnelMessage.WsMsg) {
            if (ended.get()) return
            if (message.bytes != null) listener.onBinary(message.bytes)
            else listener.onText(message.text ?: "")
        }

        fun closedByHost(code: Int, reason: String) {
            if (!ended.compareAndSet(false, true)) return
            if (open.get()) {
                listener.onClosing(code, reason)
                listener.onClosed(code, reason)
            } else {
                // A close before the open means the upgrade failed.
                listener.onFailure("The host refused the WebSocket.", 502)
            }
        }

        fun failed(message: String, status: Int?) {
            if (!ended.compareAndSet(false, true)) return
            listener.onFailure(message, status)
        }
    }

    companion object {
        /** Close code for a frame that fails to decrypt or parse. */
        const val CLOSE_PROTOCOL_ERROR = 4400

        /** Upper bound on a streamed response body collected in memory. */
        const val MAX_COLLECTED_BODY = 64 * 1024 * 1024

        /** Stop sending here and end the session. */
        const val NONCE_LIMIT = 0xFFFF_FFFFL

        /** The relay's client endpoint URL. */
        fun clientUrl(relayUrl: String, serverId: String): String {
            val trimmed = relayUrl.trim().trimEnd('/')
            val ws = when {
                trimmed.startsWith("https://") -> "wss://${trimmed.removePrefix("https://")}"
                trimmed.startsWith("http://") -> "ws://${trimmed.removePrefix("http://")}"
                else -> trimmed
            }
            val escaped = URLEncoder.encode(serverId, "UTF-8").replace("+", "%20")
            return "$ws/v1/client/$escaped"
        }

        /** Decodes a Base64URL key. */
        fun decodeKey(base64Url: String): ByteArray =
            Base64.getUrlDecoder().decode(base64Url.trim())

        /**
         * Opens a session: dials [clientUrl], runs the Noise_NK handshake, and returns once
         * it has completed.
         *
         * @throws RelayClosedException when the handshake fails, times out, or the socket
         *   ends first.
         */
        suspend fun connect(
            relayUrl: String,
            serverId: String,
            serverPublicKey: ByteArray,
            client: OkHttpClient,
            timeoutMillis: Long = 15_000,
            ephemeral: KeyPair = KeyPair.generate(),
        ): RelayConnection {
            // Message 1 is written before the socket opens and sent once it does.
            val initiator = NkInitiator(serverPublicKey, ephemeral)
            val message1 = initiator.writeMessage1()
            val ready = CompletableDeferred<RelayConnection>()

            val request = Request.Builder()
                .url(clientUrl(relayUrl, serverId))
                .build()
            val listener = object : WebSocketListener() {
                @Volatile var connection: RelayConnection? = null

                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send(message1.toByteString())
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    val established = connection
                    if (established != null) {
                        established.received(bytes.toByteArray())
                        return
                    }
                    if (ready.isCompleted) return
                    try {
                        initiator.readMessage2(bytes.toByteArray())
                        val reached = RelayConnection(webSocket, initiator.transport())
                        connection = reached
                        // The result was already settled: drop the socket rather than
                        // leave it open and unreferenced.
                        if (!ready.complete(reached)) webSocket.cancel()
                    } catch (e: Exception) {
                        webSocket.close(CLOSE_PROTOCOL_ERROR, "handshake failed")
                        ready.completeExceptionally(
                            RelayClosedException(CLOSE_PROTOCOL_ERROR, "handshake failed: ${e.message}")
                        )
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    val established = connection
                    if (established != null) {
                        established.close(CLOSE_PROTOCOL_ERROR, "text frame")
                    } else {
                        webSocket.close(CLOSE_PROTOCOL_ERROR, "text frame")
                        ready.completeExceptionally(
                            RelayClosedException(CLOSE_PROTOCOL_ERROR, "text frame during the handshake")
                        )
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                    ended(code, reason)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    ended(code, reason)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (response != null) {
                        ended(1006, "HTTP ${response.code}")
                    } else {
                        ended(1006, t.message ?: "could not reach the relay")
                    }
                }

                private fun ended(code: Int, reason: String) {
                    connection?.closedBy(code, reason)
                        ?: ready.completeExceptionally(RelayClosedException(code, reason))
                }
            }

            // No read timeout; pings keep the socket alive.
            val socketClient = client.newBuilder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .build()
            val webSocket = socketClient.newWebSocket(request, listener)

            return try {
                withTimeout(timeoutMillis) { ready.await() }
            } catch (e: TimeoutCancellationException) {
                webSocket.cancel()
                throw RelayClosedException(4504, "handshake timeout")
            } catch (e: CancellationException) {
                // Cancelled by the caller: the socket is ours to end.
                webSocket.cancel()
                throw e
            }
        }
    }
}
