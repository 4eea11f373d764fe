/*
 * STAND-IN, not the real host. The host the app pairs with is a separate server program on a PC
 * that runs agents and shells in tabs; it cannot be had here. This is a plain stand-in that lets
 * the app's code run: one process on 127.0.0.1 serving the host API that the app calls, from the
 * seed file beside it (stubs/host/seed.json), keeping what calls change in memory. Terminal
 * sockets echo their input; the relay endpoint speaks Noise_NK and the tunnel protocol
 * (RelayResponder.kt). HTTP and WebSockets come from OkHttp's mockwebserver3.
 *
 * Settings (environment): STANDIN_PORT (default 0, any free port), STANDIN_SEED (the seed file),
 * RENBEZA_ALLOWED_HOSTS (Host header names let in, comma-separated; default 127.0.0.1,localhost;
 * others get 421), STANDIN_ID and STANDIN_NAME (another host identity than the seed's).
 */
package dev.renbeza.stub

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** One HTTP answer of the host API: a status and a JSON body. */
data class Answer(val status: Int, val body: String)

/** Where a terminal's output goes: a WebSocket, or a stream inside the relay tunnel. */
interface TerminalSink {
    fun output(text: String)
    fun close(code: Int)
}

class StandInHost(
    seedFile: File = File(System.getenv("STANDIN_SEED") ?: "stubs/host/seed.json"),
    private val allowedHosts: List<String> = (System.getenv("RENBEZA_ALLOWED_HOSTS") ?: "127.0.0.1,localhost")
        .split(',').map { it.trim() }.filter { it.isNotEmpty() },
    /** Another identity than the seed's, to stand in for a second host. */
    identity: Pair<String, String>? = System.getenv("STANDIN_ID")?.let { it to (System.getenv("STANDIN_NAME") ?: it) },
) : Closeable {
    private var server = MockWebServer()
    private val random = SecureRandom()
    private val lock = Any()
    private val seed = Json.parseToJsonElement(seedFile.readText()).jsonObject
    private val serverSeed = seed.getValue("server").jsonObject.let { server ->
        identity?.let { (id, name) -> JsonObject(server + ("id" to JsonPrimitive(id)) + ("name" to JsonPrimitive(name))) } ?: server
    }
    private val workspaces = seed.getValue("workspaces").jsonArray
    private val spaces = seed.getValue("spaces").jsonObject
    private val tabs = seed.getValue("tabs").jsonArray.map { it.jsonObject }.toMutableList()
    private val conversations = seed.getValue("conversations").jsonArray.map { conversation ->
        val ago = conversation.jsonObject["secondsAgo"]?.jsonPrimitive?.long ?: 0
        JsonObject(conversation.jsonObject - "secondsAgo" + ("lastActivityAt" to JsonPrimitive(now() - ago * 1000)))
    }.toMutableList()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private var nextId = 100

    /** The relay responder's static key pair. */
    val relayKeys = X25519Keys.generate()

    /** The pairing code this run accepts, without its dash. */
    val code: String = (1..10).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")

    val serverId: String get() = serverSeed.getValue("id").jsonPrimitive.content
    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    /** What terminals received as resize, by pane id: cols to rows. */
    val resizes = ConcurrentHashMap<String, Pair<Int, Int>>()

    /** How many terminal sockets are open now. */
    val openTerminals: Int get() = sockets.size

    /** Input, chat messages and terminal input as they arrived, e.g. "input conv-perm: yes". */
    val received: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Starts serving; after [close], starts again with what calls changed and the paired devices kept. */
    fun start(port: Int = 0): StandInHost {
        server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        // A port of its own choosing even for 0, so the socket can be bound again after a close.
        server.start(InetAddress.getByName("127.0.0.1"), if (port == 0) closedPort() else port)
        return this
    }

    /** Stops serving; like a host going down, it closes its terminal sockets as going away (1001). */
    override fun close() {
        sockets.forEach { it.close(1001, null) }
        server.close()
    }

    private val sockets = ConcurrentHashMap.newKeySet<WebSocket>()

    /** A pairing link whose addresses are [urls]; the relay is always this host's own address. */
    fun pairingLink(urls: List<String> = listOf(baseUrl)): String {
        fun q(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        return "renbeza://pair?server=${q(serverId)}&name=${q(serverSeed.getValue("name").jsonPrimitive.content)}" +
            "&code=${code.take(5)}-${code.drop(5)}" + urls.joinToString("") { "&url=${q(it)}" } +
            "&key=${relayKeys.publicKeyBase64Url}&relay=${q(baseUrl)}"
    }

    /** A link whose only address is a closed port, so only the relay reaches this host. */
    fun relayOnlyLink(): String = pairingLink(listOf("http://127.0.0.1:${closedPort()}"))

    /** The stand-in's own call: sets a conversation's activity, as the host would when an agent moves on. */
    fun setActivity(conversationId: String, activity: String): Boolean = synchronized(lock) {
        val i = conversations.indexOfFirst { it.str("id") == conversationId }
        if (i < 0) return false
        var updated = conversations[i] + ("activity" to JsonPrimitive(activity)) + ("lastActivityAt" to JsonPrimitive(now()))
        if (activity != "blocked") updated = updated - "pendingRequest" - "waiting"
        conversations[i] = JsonObject(updated)
        true
    }

    /** The stand-in's own call: forgets every paired device, as the host does when it revokes them. */
    fun revokeTokens() = tokens.clear()

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        if (path.startsWith("/v1/client/")) {
            if (path.removePrefix("/v1/client/") != serverId) return respond(Answer(404, error("No such server.")))
            return MockResponse.Builder().webSocketUpgrade(RelayResponder(this)).build()
        }
        val hostName = request.headers["host"]?.substringBeforeLast(':')
        if (hostName !in allowedHosts) return respond(Answer(421, error("Host $hostName is not allowed.")))
        val target = request.target
        if (isSocketPath(path)) {
            if (!authorized(request.headers["authorization"])) return respond(Answer(401, error("Unauthorized")))
            return MockResponse.Builder().webSocketUpgrade(DirectTerminal(target)).build()
        }
        return respond(handle(request.method, target, request.headers["authorization"], request.body?.utf8()))
    }

    private fun respond(answer: Answer) = MockResponse.Builder()
        .code(answer.status)
        .addHeader("content-type", "application/json")
        .body(answer.body)
        .build()

    fun authorized(authorization: String?): Boolean =
        authorization?.removePrefix("Bearer ")?.let { it in tokens } == true

    fun isSocketPath(path: String): Boolean = SOCKET.matches(path.substringBefore('?'))

    /** The host API: [target] is the path with its query, as an HTTP request line gives it. */
    fun handle(method: String, target: String, authorization: String?, body: String?): Answer = try {
        val url = "http://host$target".toHttpUrl()
        val parts = url.pathSegments
        val json = body?.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject }
        when {
            method == "GET" && parts == listOf("api", "server") -> ok(serverInfo())
            method == "POST" && parts == listOf("api", "pair") -> pair(json)
            parts.firstOrNull() == "standin" -> control(parts, url.queryParameter("set"))
            !authorized(authorization) -> Answer(401, error("Unauthorized"))
            else -> synchronized(lock) { api(method, parts, url.queryParameter("workspace"), json) }
        }
    } catch (e: Exception) {
        Answer(400, error("Bad request: ${e.message}"))
    }

    private fun api(method: String, parts: List<String>, workspace: String?, json: JsonObject?): Answer {
        val p = parts.drop(1)
        return when {
            method == "GET" && p == listOf("workspaces") -> ok(workspaces)
            method == "GET" && p == listOf("spaces") ->
                spaces[workspace]?.let { ok(listing(it.jsonObject)) } ?: notFound("No such workspace.")
            p.size == 3 && p[0] == "spaces" && p[2] == "tabs" -> when (method) {
                "GET" -> ok(JsonArray(tabs.filter { it.str("spaceId") == p[1] }))
                "POST" -> openTab(p[1], json?.str("kind") == "agent")
                else -> notFound("No such route.")
            }
            p.size == 2 && p[0] == "tabs" -> when (method) {
                "GET" -> tabTarget(p[1])?.let { ok(it) } ?: notFound("No such tab.")
                "DELETE" -> closeTab(p[1])
                "PATCH" -> renameTab(p[1], json?.str("name").orEmpty())
                else -> notFound("No such route.")
            }
            method == "POST" && p.size == 3 && p[0] == "tabs" && p[2] == "input" -> {
                val target = tabTarget(p[1]) ?: return notFound("No such tab.")
                received += "input ${p[1]}: ${json?.str("text")}${if (json?.get("submit")?.jsonPrimitive?.boolean != false) " (submitted)" else ""}"
                target["conversationId"]?.jsonPrimitive?.content?.let(::answered)
                ok(target)
            }
            method == "GET" && p == listOf("conversations") -> ok(JsonArray(conversations))
            method == "POST" && p.size == 4 && p[0] == "conversations" && p[2] == "chat" -> {
                val conversation = conversations.firstOrNull { it.str("id") == p[1] } ?: return notFound("No such conversation.")
                if (p[3] == "answers") {
                    val request = conversation["pendingRequest"] as? JsonObject
                    if (request?.str("id") != json?.str("requestId")) return Answer(409, error("That request is not pending."))
                    received += "answer ${p[1]}: ${json?.str("behavior")}"
                } else {
                    received += "chat ${p[1]}: ${json?.str("text")}"
                }
                answered(p[1])
                ok(JsonObject(mapOf("ok" to JsonPrimitive(true))))
            }
            else -> notFound("No such route.")
        }
    }

    /** An answer or a reply to a blocked conversation sets its agent working. */
    private fun answered(conversationId: String) {
        val conversation = conversations.firstOrNull { it.str("id") == conversationId } ?: return
        if (conversation.str("activity") == "blocked") setActivity(conversationId, "working")
    }

    private fun serverInfo() = buildJsonObject {
        serverSeed.forEach { (k, v) -> put(k, v) }
        put("publicKey", relayKeys.publicKeyBase64Url)
        put("relay", buildJsonObject { put("url", baseUrl) })
        put("capabilities", JsonArray(emptyList()))
    }

    private fun pair(json: JsonObject?): Answer {
        val given = json?.str("code").orEmpty().uppercase().replace("-", "").replace(" ", "")
        if (given != code) return Answer(400, error("That pairing code is not right."))
        val token = (1..32).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
        tokens += token
        return ok(buildJsonObject {
            put("token", token)
            put("deviceId", "device-${tokens.size}")
            put("server", buildJsonObject {
                put("id", serverId)
                put("name", serverSeed.getValue("name"))
                put("publicKey", relayKeys.publicKeyBase64Url)
            })
        })
    }

    private fun control(parts: List<String>, value: String?): Answer = when {
        parts == listOf("standin", "revoke") -> { revokeTokens(); ok(JsonObject(emptyMap())) }
        parts.size == 4 && parts[1] == "conversations" && parts[3] == "activity" && value != null ->
            if (setActivity(parts[2], value)) ok(JsonObject(emptyMap())) else notFound("No such conversation.")
        else -> notFound("No such route.")
    }

    /** The listing with its counts worked out from the tabs and conversations held now. */
    private fun listing(raw: JsonObject): JsonObject {
        fun counted(space: JsonObject): JsonObject {
            val id = space.str("id")
            val activities = conversations.filter { it.str("spaceId") == id }.map { it.str("activity") ?: "idle" }
            return JsonObject(space + mapOf(
                "tabCount" to JsonPrimitive(tabs.count { it.str("spaceId") == id }),
                "agents" to JsonObject(listOf("working", "idle", "blocked").associateWith { a -> JsonPrimitive(activities.count { it == a }) }),
                "children" to JsonArray((space["children"] as? JsonArray).orEmpty().map { counted(it.jsonObject) }),
            ))
        }
        fun spaces(list: JsonElement?) = JsonArray((list as? JsonArray).orEmpty().map { counted(it.jsonObject) })
        return JsonObject(raw + mapOf(
            "groups" to JsonArray((raw["groups"] as? JsonArray).orEmpty().map { JsonObject(it.jsonObject + ("spaces" to spaces(it.jsonObject["spaces"]))) }),
            "ungrouped" to spaces(raw["ungrouped"]),
        ))
    }

    private fun allSpaces(): List<JsonObject> {
        fun flat(list: JsonElement?): List<JsonObject> =
            (list as? JsonArray).orEmpty().flatMap { listOf(it.jsonObject) + flat(it.jsonObject["children"]) }
        return spaces.values.flatMap { listing ->
            flat(listing.jsonObject["ungrouped"]) + (listing.jsonObject["groups"] as? JsonArray).orEmpty().flatMap { flat(it.jsonObject["spaces"]) }
        }
    }

    private fun openTab(spaceId: String, agent: Boolean): Answer {
        val space = allSpaces().firstOrNull { it.str("id") == spaceId } ?: return notFound("No such space.")
        val number = (tabs.filter { it.str("spaceId") == spaceId }.maxOfOrNull { it.getValue("number").jsonPrimitive.int } ?: 0) + 1
        val n = nextId++
        val label = "${space.str("name")} $number"
        val conversationId = "conv-$n".takeIf { agent }
        val pane = buildJsonObject {
            put("id", "pane-$n")
            put("number", 1)
            put("label", if (agent) "agent" else "shell")
            conversationId?.let { put("conversationId", it); put("activity", "idle"); put("tool", "agent"); put("title", "New agent") }
        }
        val tab = buildJsonObject {
            put("id", "tab-$n")
            put("spaceId", spaceId)
            put("number", number)
            put("label", label)
            put("panes", JsonArray(listOf(pane)))
            if (agent) put("activity", "idle")
        }
        tabs += tab
        if (conversationId != null) {
            conversations += buildJsonObject {
                put("id", conversationId)
                put("seat", "agent")
                put("spaceId", spaceId)
                put("title", "New agent")
                put("activity", "idle")
                put("terminalOpen", true)
                put("tab", buildJsonObject { put("id", "tab-$n"); put("number", number); put("label", label); put("pane", 0) })
                put("lastActivityAt", now())
            }
        }
        return ok(tab)
    }

    private fun closeTab(id: String): Answer {
        val tab = tabs.firstOrNull { it.str("id") == id } ?: return notFound("No such tab.")
        tabs -= tab
        val ended = panes(tab).mapNotNull { it.str("conversationId") }.toSet()
        conversations.removeAll { it.str("id") in ended }
        return ok(JsonObject(emptyMap()))
    }

    private fun renameTab(id: String, name: String): Answer {
        if (name.isBlank()) return Answer(400, error("A tab name can't be empty."))
        val i = tabs.indexOfFirst { it.str("id") == id }
        if (i < 0) return notFound("No such tab.")
        tabs[i] = JsonObject(tabs[i] + ("name" to JsonPrimitive(name)) + ("label" to JsonPrimitive(name)))
        return ok(tabs[i])
    }

    /** A tab id gives its first pane; a conversation id gives the pane that runs it. */
    private fun tabTarget(id: String): JsonObject? {
        val tab = tabs.firstOrNull { it.str("id") == id }
            ?: tabs.firstOrNull { t -> panes(t).any { it.str("conversationId") == id } }
            ?: return null
        val pane = panes(tab).firstOrNull { it.str("conversationId") == id } ?: panes(tab).first()
        return buildJsonObject {
            put("tab", tab)
            put("paneId", pane.getValue("id"))
            pane["conversationId"]?.let { put("conversationId", it) }
            put("kind", if (pane.containsKey("conversationId")) "agent" else "shell")
        }
    }

    private fun panes(tab: JsonObject) = (tab["panes"] as? JsonArray).orEmpty().map { it.jsonObject }

    /**
     * A terminal for a socket [target] (`/api/conversations/{id}/terminal` or `/api/panes/{id}/shell`,
     * with cols and rows), or null when no pane has it.
     */
    fun openTerminal(target: String, sink: TerminalSink): Terminal? {
        val url = "http://host$target".toHttpUrl()
        val (kind, id) = url.pathSegments.let { it[1] to it[2] }
        val pane = synchronized(lock) {
            tabs.flatMap(::panes).firstOrNull { if (kind == "conversations") it.str("conversationId") == id else it.str("id") == id }
        } ?: return null
        val paneId = pane.str("id")!!
        url.queryParameter("cols")?.toIntOrNull()?.let { cols -> resizes[paneId] = cols to (url.queryParameter("rows")?.toIntOrNull() ?: 0) }
        sink.output("stand-in ${pane.str("label")} ${pane.str("title") ?: paneId}\r\n$ ")
        return Terminal(paneId, sink)
    }

    /** One open terminal: input comes back as output, resize is kept, and the line `exit` ends it with 1000. */
    inner class Terminal(private val paneId: String, private val sink: TerminalSink) {
        private var line = ""

        fun message(text: String) {
            val message = Json.parseToJsonElement(text).jsonObject
            when (message.str("type")) {
                "resize" -> resizes[paneId] = message.getValue("cols").jsonPrimitive.int to message.getValue("rows").jsonPrimitive.int
                "input" -> {
                    val data = message.str("data").orEmpty()
                    received += "terminal $paneId: $data"
                    line += data
                    val ended = data.endsWith("\r") || data.endsWith("\n")
                    if (data.trim() == "exit" || (ended && line.trim() == "exit")) {
                        sink.close(1000)
                        return
                    }
                    if (ended) line = ""
                    sink.output(data)
                }
            }
        }
    }

    /** A terminal over a plain WebSocket; an unknown pane closes with 4404 once open. */
    private inner class DirectTerminal(private val target: String) : WebSocketListener() {
        @Volatile private var terminal: Terminal? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            terminal = openTerminal(target, object : TerminalSink {
                override fun output(text: String) { webSocket.send(text) }
                override fun close(code: Int) { webSocket.close(code, null) }
            })
            if (terminal == null) webSocket.close(4404, null) else sockets += webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            terminal?.message(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets -= webSocket
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets -= webSocket
        }
    }

    private fun ok(element: JsonElement) = Answer(200, element.toString())
    private fun notFound(message: String) = Answer(404, error(message))
    private fun error(message: String) = buildJsonObject { put("error", message) }.toString()

    companion object {
        private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        private val SOCKET = Regex("^/api/(conversations/[^/]+/terminal|panes/[^/]+/shell)$")

        private fun now() = System.currentTimeMillis()

        private fun closedPort(): Int = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    }
}

internal fun JsonObject.str(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Starts the stand-in host and prints its address, code and pairing links. */
fun main() {
    val host = StandInHost().start(System.getenv("STANDIN_PORT")?.toIntOrNull() ?: 0)
    println("Stand-in host listening on ${host.baseUrl}")
    println("Pairing code: ${host.code.take(5)}-${host.code.drop(5)}")
    println("Pairing link: ${host.pairingLink()}")
    println("Relay-only pairing link: ${host.relayOnlyLink()}")
    println("Press Ctrl+C to stop.")
    Thread.currentThread().join()
}
