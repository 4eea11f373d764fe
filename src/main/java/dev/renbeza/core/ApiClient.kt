/*
 * Turns an OkHttp call into a suspend function that returns the status code, message and body
 * text, or throws the IOException. Cancelling the coroutine cancels the call, and errors that
 * arrive after cancellation are not resumed.
 */
/*
 * Typed client for a JSON HTTP API. Each public suspend method builds a path and, where needed, a
 * JSON body, then goes through get or send into perform. perform adds the accept, content-type and
 * link auth headers, exchanges through the link's current transport, and turns I/O errors and
 * non-2xx statuses into ApiException. Response text is decoded with renbezaJson in decode, which
 * also rewraps parse errors as Transport exceptions. The HostLink supplies the transport and
 * headers on every call, so they can change between requests.
 */
package dev.renbeza.core

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/** Await an OkHttp call without blocking a thread. */
suspend fun Call.await(): HttpAnswer = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    // enqueue runs the call on OkHttp's own threads, so no caller thread waits.
    enqueue(
        object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // Read the body here so we can close the response, then hand back strings.
                val answer =
                    try {
                        // use closes the response even when reading the body throws.
                        response.use { HttpAnswer(it.code, it.message, it.body.string()) }
                    } catch (e: IOException) {
                        if (!continuation.isCancelled) continuation.resumeWithException(e)
                        // Returning here skips the success resume below, so the continuation
                        // resumes only once.
                        return
                    }
                continuation.resume(answer)
            }

            override fun onFailure(call: Call, e: IOException) {
                if (!continuation.isCancelled) continuation.resumeWithException(e)
            }
        }
    )
}

/**
 * All traffic goes through link; the secondary constructor wraps a fixed server and optional token
 * in a FixedLink over a DirectTransport.
 */
class ApiClient(val link: HostLink) {

    /** Convenience for the plain case: talk straight to a fixed server. */
    constructor(
        server: ServerAddress,
        client: OkHttpClient = defaultHttpClient(),
        token: String? = null,
    ) : this(FixedLink(DirectTransport(server, client), token))

    suspend fun serverInfo(): ServerInfo = get("/api/server", ServerInfo.serializer())

    /**
     * The code is passed through PairingCode.normalize before it is sent, and platform defaults to
     * "android".
     */
    suspend fun pair(code: String, deviceName: String, platform: String = "android"): PairResult =
        send(
            method = "POST",
            path = "/api/pair",
            body = body {
                put("code", JsonPrimitive(PairingCode.normalize(code)))
                put("deviceName", JsonPrimitive(deviceName))
                put("platform", JsonPrimitive(platform))
            },
            serializer = PairResult.serializer(),
        )

    suspend fun workspaces(): List<WorkspaceSummary> =
        get("/api/workspaces", ListSerializer(WorkspaceSummary.serializer()))

    /**
     * The workspace travels as a query parameter, escaped by queryString rather than spliced into
     * the path.
     */
    suspend fun spaces(workspace: String): SpaceListing =
        get("/api/spaces", SpaceListing.serializer(), query = mapOf("workspace" to workspace))

    /**
     * Caller-supplied ids are run through segment before being embedded in the path.
     */
    suspend fun tabs(space: String): List<TabSummary> =
        get("/api/spaces/${segment(space)}/tabs", ListSerializer(TabSummary.serializer()))

    suspend fun target(id: String): TabTarget =
        get("/api/tabs/${segment(id)}", TabTarget.serializer())

    suspend fun conversations(): List<ConversationSummary> =
        get("/api/conversations", ListSerializer(ConversationSummary.serializer()))

    suspend fun openTab(space: String, agent: Boolean): TabSummary =
        send(
            method = "POST",
            path = "/api/spaces/${segment(space)}/tabs",
            body = body {
                // The kind is "agent" when agent is true, otherwise "shell".
                put("kind", JsonPrimitive(if (agent) "agent" else "shell"))
            },
            serializer = TabSummary.serializer(),
        )

    /**
     * The response body is ignored, but a non-2xx status still throws from perform.
     */
    suspend fun closeTab(id: String) {
        perform("DELETE", "/api/tabs/${segment(id)}")
    }

    suspend fun renameTab(id: String, name: String): TabSummary =
        send(
            method = "PATCH",
            path = "/api/tabs/${segment(id)}",
            body = body {
                put("name", JsonPrimitive(name))
            },
            serializer = TabSummary.serializer(),
        )

    suspend fun input(id: String, text: String, submit: Boolean = true): TabTarget =
        send(
            method = "POST",
            path = "/api/tabs/${segment(id)}/input",
            body = body {
                put("submit", JsonPrimitive(submit))
                put("text", JsonPrimitive(text))
            },
            serializer = TabTarget.serializer(),
        )

    /**
     * Uses perform directly because no response body is decoded. allow maps to "allow" and false
     * maps to "deny".
     */
    suspend fun answerChat(conversation: String, requestId: String, allow: Boolean) {
        val body = body {
            put("requestId", JsonPrimitive(requestId))
            put("behavior", JsonPrimitive(if (allow) "allow" else "deny"))
        }
        perform(
            method = "POST",
            path = "/api/conversations/${segment(conversation)}/chat/answers",
            body = body.toString().toByteArray(Charsets.UTF_8),
        )
    }

    suspend fun sendChatMessage(conversation: String, text: String) {
        val body = body { put("text", JsonPrimitive(text)) }
        perform(
            method = "POST",
            path = "/api/conversations/${segment(conversation)}/chat/messages",
            body = body.toString().toByteArray(Charsets.UTF_8),
        )
    }

    /**
     * Builds a JsonObject from the given puts. The builder's key order is the order of the put
     * calls.
     */
    private fun body(build: JsonObjectBuilder.() -> Unit): JsonObject =
        buildJsonObject(build)

    private suspend fun <T> get(
        path: String,
        serializer: KSerializer<T>,
        query: Map<String, String> = emptyMap(),
    ): T = decode(perform("GET", path + queryString(query)), serializer)

    private suspend fun <T> send(
        method: String,
        path: String,
        body: JsonObject,
        serializer: KSerializer<T>,
    ): T = decode(perform(method, path, body.toString().toByteArray(Charsets.UTF_8)), serializer)

    /**
     * An empty map yields "", leaving the path unchanged. Two entries give "?k1=v1&k2=v2", with
     * each key and value passed through queryEscape.
     */
    private fun queryString(query: Map<String, String>): String =
        if (query.isEmpty()) ""
        else "?" + query.entries.joinToString("&") { (k, v) ->
            "${queryEscape(k)}=${queryEscape(v)}"
        }

    /**
     * Both serialization and argument errors from decoding surface as ApiException.Transport, so
     * callers handle one exception type for malformed replies.
     */
    private fun <T> decode(text: String, serializer: KSerializer<T>): T =
        try {
            renbezaJson.decodeFromString(serializer, text)
        } catch (e: SerializationException) {
            throw ApiException.Transport("Unexpected response from the server: ${e.message}")
        } catch (e: IllegalArgumentException) {
            throw ApiException.Transport("Unexpected response from the server: ${e.message}")
        }

    private suspend fun perform(method: String, path: String, body: ByteArray? = null): String {
        // Auth headers are added last, so a link header with the same key replaces accept or
        // content-type.
        val headers = buildMap {
            put("accept", "application/json")
            if (body != null) put("content-type", "application/json; charset=utf-8")
            putAll(link.authHeaders)
        }
        // A failure is reported against the transport that was actually used.
        val used = link.transport()
        val response = try {
            used.exchange(TransportRequest(method, path, headers, body))
        } catch (e: IOException) {
            // Reports the failure to the link before throwing.
            link.transportFailed(used)
            // Falls back to the exception's class name when the IOException has no message.
            throw ApiException.Transport(e.message ?: e::class.java.simpleName)
        }
        val (status, statusText, text) = response
        // Any status from 200 to 299, including 204, returns the raw text unchanged.
        if (status !in 200..299) {
            // Prefers the server's ApiErrorBody.error. If the body does not parse, it uses the
            // status text, or "HTTP error" when that is blank.
            val message = try {
                renbezaJson.decodeFromString(ApiErrorBody.serializer(), text).error
            } catch (e: Exception) {
                statusText.ifBlank { "HTTP error" }
            }
            // 401 gets its own exception type; every other failing status becomes Http carrying
            // the status code.
            if (status == 401) throw ApiException.Unauthorized(message)
            throw ApiException.Http(status, message)
        }
        return text
    }

    companion object {
        /** Lazily built client reused as the default for every [ApiClient]. */
        private val shared: OkHttpClient by lazy {
            // Connect, read and write timeouts are each 15 seconds.
            OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .build()
        }

        /**
         * Always returns the same lazily built instance, so default clients share one
         * OkHttpClient.
         */
        fun defaultHttpClient(): OkHttpClient = shared
    }
}
