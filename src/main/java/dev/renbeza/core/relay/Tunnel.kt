/*
 * Converts tunnel messages to and from JSON text and wraps payloads in length-prefixed frames for
 * sending. Outbound, encode turns a message into JSON with toJson and then adds a prefix with
 * frame. Inbound, TunnelDecoder strips the prefix and hands the text to parse, which rebuilds the
 * matching TunnelMessage variant. Binary fields travel as base64 strings, and header names are
 * lowercased in both directions. chunk cuts large bodies into pieces for separate messages.
 */
package dev.renbeza.core.relay

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Tunnel message codec. JSON payloads, with binary bodies base64'd.
 */
object Tunnel {
    /** Default piece size for [chunk]. */
    const val CHUNK = 64 * 1024 - 17

    /** Largest payload accepted in a single frame. */
    const val MAX_MESSAGE = 16 * 1024 * 1024

    private val json = Json { ignoreUnknownKeys = true }
    private val b64 = Base64.getEncoder()
    private val unb64 = Base64.getDecoder()

    /**
     * The JSON is encoded as UTF-8 bytes, so the size limit in frame applies to those encoded
     * bytes and not to the character count.
     */
    fun encode(message: TunnelMessage): ByteArray = frame(toJson(message).toByteArray())

    /**
     * One complete tunnel message, length-prefixed (big-endian uint32) ready to send. The
     * prefix is what lets TunnelDecoder find message boundaries inside the received bytes.
     */
    fun frame(payload: ByteArray): ByteArray {
        // The limit covers only the payload, so the largest frame is MAX_MESSAGE plus the 4 prefix
        // bytes.
        if (payload.size > MAX_MESSAGE) throw TunnelException("message too large")
        val out = ByteArray(4 + payload.size)
        // toByte keeps the low 8 bits of each shift, so a 300-byte payload gives the prefix 00 00
        // 01 2C.
        out[0] = (payload.size ushr 24).toByte()
        out[1] = (payload.size ushr 16).toByte()
        out[2] = (payload.size ushr 8).toByte()
        out[3] = payload.size.toByte()
        payload.copyInto(out, 4)
        return out
    }

    /**
     * Every variant writes its wire name under "t" and its id. parse needs both fields, so any
     * message built here can be parsed back.
     */
    fun toJson(message: TunnelMessage): String = when (message) {
        is TunnelMessage.Req -> buildJsonObject {
            put("t", "req")
            put("id", message.id)
            put("method", message.method)
            put("path", message.path)
            put("headers", headers(message.headers))
            // A null body and an empty body are both left out, and parse turns either one into a
            // null body.
            if (message.body?.isNotEmpty() == true) put("body", b64.encodeToString(message.body))
        }
        is TunnelMessage.Res -> buildJsonObject {
            put("t", "res")
            put("id", message.id)
            put("status", message.status)
            put("headers", headers(message.headers))
            // Streamed responses carry no body field. Non-streamed ones always do, and a null body
            // is written as empty base64, which parse reads back as an empty array.
            if (message.stream) put("stream", true) else put("body", b64.encodeToString(message.body ?: ByteArray(0)))
        }
        is TunnelMessage.ResBody -> buildJsonObject {
            put("t", "res-body")
            put("id", message.id)
            put("b64", b64.encodeToString(message.bytes))
        }
        is TunnelMessage.ResEnd -> buildJsonObject {
            put("t", "res-end")
            put("id", message.id)
            message.error?.let { put("error", it) }
        }
        is TunnelMessage.ReqCancel -> buildJsonObject {
            put("t", "req-cancel")
            put("id", message.id)
        }
        is TunnelMessage.WsOpen -> buildJsonObject {
            put("t", "ws-open")
            put("id", message.id)
            put("path", message.path)
            put("headers", headers(message.headers))
        }
        is TunnelMessage.WsOpened -> buildJsonObject {
            put("t", "ws-opened")
            put("id", message.id)
        }
        is TunnelMessage.WsError -> buildJsonObject {
            put("t", "ws-error")
            put("id", message.id)
            put("status", message.status)
        }
        is TunnelMessage.WsMsg -> buildJsonObject {
            put("t", "ws-msg")
            put("id", message.id)
            // When bytes are set they win over text. A null text is sent as an empty "data"
            // string.
            if (message.bytes != null) put("b64", b64.encodeToString(message.bytes))
            else put("data", message.text ?: "")
        }
        is TunnelMessage.WsClose -> buildJsonObject {
            put("t", "ws-close")
            put("id", message.id)
            message.code?.let { put("code", it) }
            message.reason?.let { put("reason", it) }
        }
        is TunnelMessage.Unknown -> buildJsonObject {
            // Only the type and id survive a round trip for unrecognised messages.
            put("t", message.type)
            put("id", message.id)
        }
    }.toString()

    @Throws(TunnelException::class)
    fun parse(text: String): TunnelMessage {
        // Malformed JSON and valid JSON that is not an object both surface as TunnelException.
        val o = try {
            json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            throw TunnelException("bad tunnel message: ${e.message}")
        }
        // str accepts only JSON strings, so a numeric "t" counts as missing. int gives null when
        // the field is absent or does not read as an Int.
        fun str(name: String): String? = (o[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
        fun int(name: String): Int? = (o[name] as? JsonPrimitive)?.intOrNull
        // A missing field gives null, but a present field with invalid base64 throws instead of
        // being skipped.
        fun bytes(name: String): ByteArray? = str(name)?.let {
            try {
                unb64.decode(it)
            } catch (e: IllegalArgumentException) {
                throw TunnelException("bad base64 in $name")
            }
        }
        // Values that are not primitives are dropped. If two names differ only in case, the later
        // entry wins once they are lowercased.
        fun headers(): Map<String, String> = (o["headers"] as? JsonObject)?.mapNotNull { (k, v) ->
            (v as? JsonPrimitive)?.let { k.lowercase() to it.content }
        }?.toMap() ?: emptyMap()

        // Type and id are required even for unknown types, so these checks run before the branch.
        val type = str("t") ?: throw TunnelException("tunnel message without type")
        val id = int("id") ?: throw TunnelException("tunnel message without id")
        return when (type) {
            "req" -> TunnelMessage.Req(
                id, str("method") ?: "GET", str("path") ?: "/", headers(), bytes("body"),
            )
            "res" -> TunnelMessage.Res(
                id, int("status") ?: throw TunnelException("res without status"),
                headers(), bytes("body"), (o["stream"] as? JsonPrimitive)?.booleanOrNull == true,
            )
            "res-body" -> TunnelMessage.ResBody(id, bytes("b64") ?: ByteArray(0))
            "res-end" -> TunnelMessage.ResEnd(id, str("error"))
            "req-cancel" -> TunnelMessage.ReqCancel(id)
            "ws-open" -> TunnelMessage.WsOpen(id, str("path") ?: "/", headers())
            "ws-opened" -> TunnelMessage.WsOpened(id)
            "ws-error" -> TunnelMessage.WsError(id, int("status") ?: 502)
            "ws-msg" -> if (o.containsKey("b64"))
                TunnelMessage.WsMsg(id, bytes = bytes("b64")) else TunnelMessage.WsMsg(id, text = str("data") ?: "")
            "ws-close" -> TunnelMessage.WsClose(id, int("code"), str("reason"))
            else -> TunnelMessage.Unknown(id, type)
        }
    }

    /** Headers as a JSON object with lowercased names. */
    private fun headers(map: Map<String, String>) = JsonObject(map.mapKeys { it.key.lowercase() }.mapValues { JsonPrimitive(it.value) })

    /** Splits bytes into pieces of at most [size] bytes. */
    fun chunk(bytes: ByteArray, size: Int = CHUNK): List<ByteArray> {
        // Empty input gives no pieces, not one empty piece.
        if (bytes.isEmpty()) return emptyList()
        // With the default size of 65519, 150000 bytes split into 65519, 65519 and 18962. size
        // must be positive, or step throws.
        return (0 until bytes.size step size).map { i -> bytes.copyOfRange(i, minOf(i + size, bytes.size)) }
    }
}
