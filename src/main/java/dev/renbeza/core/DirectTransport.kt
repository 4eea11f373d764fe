/*
 * Carries requests and sockets straight to one server address over OkHttp: exchange awaits a plain
 * HTTP call, and openSocket opens a WebSocket at the address's socket URL and reports its events
 * to a TransportSocket.Listener, with the HTTP status of a refused upgrade.
 */
package dev.renbeza.core

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/** A transport to one fixed [server] address. */
class DirectTransport(val server: ServerAddress, private val client: OkHttpClient) : HostTransport {
    override val description: String get() = "direct ${server.baseUrl}"

    override suspend fun exchange(request: TransportRequest): HttpAnswer {
        // OkHttp wants a body for POST, PUT and PATCH, so those get an empty one when none is given.
        val body = (request.body ?: ByteArray(0).takeIf { request.method in BODY_METHODS })?.toRequestBody()
        val call = Request.Builder()
            .url(server.baseUrl + request.path)
            .method(request.method, body)
            .apply { request.headers.forEach { (name, value) -> header(name, value) } }
            .build()
        return client.newCall(call).await()
    }

    override fun openSocket(path: String, headers: Map<String, String>, listener: TransportSocket.Listener): TransportSocket {
        val request = Request.Builder()
            .url(server.socketUrl(path))
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .build()
        val socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = listener.onOpen()

            override fun onMessage(webSocket: WebSocket, text: String) = listener.onText(text)

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = listener.onBinary(bytes.toByteArray())

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                listener.onClosing(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = listener.onClosed(code, reason)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                listener.onFailure(t.message ?: t::class.java.simpleName, response?.code)
        })
        return object : TransportSocket {
            override fun send(text: String): Boolean = socket.send(text)

            override fun close(code: Int, reason: String): Boolean = socket.close(code, reason)

            override fun cancel() = socket.cancel()
        }
    }

    private companion object {
        val BODY_METHODS = setOf("POST", "PUT", "PATCH")
    }
}
