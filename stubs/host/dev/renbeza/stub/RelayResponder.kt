/*
 * STAND-IN, not the real relay. The stand-in host's relay endpoint, `/v1/client/{serverId}`: the
 * responder side of Noise_NK_25519_ChaChaPoly_SHA256 with the host's static key, written from the
 * Noise spec, then the tunnel protocol inside it (4-byte big-endian length, then JSON; binary fields
 * as Base64) carrying the same API calls and terminal sockets as the plain address.
 */
package dev.renbeza.stub

import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.XECPrivateKey
import java.security.interfaces.XECPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/** A raw X25519 key pair (32-byte keys, little-endian as RFC 7748 writes them). */
class X25519Keys(val private: ByteArray, val public: ByteArray) {
    val publicKeyBase64Url: String get() = Base64.getUrlEncoder().withoutPadding().encodeToString(public)

    fun agree(peer: ByteArray): ByteArray {
        val factory = KeyFactory.getInstance("X25519")
        return KeyAgreement.getInstance("X25519").run {
            init(factory.generatePrivate(PKCS8EncodedKeySpec(unhex("302e020100300506032b656e04220420") + private)))
            doPhase(factory.generatePublic(X509EncodedKeySpec(unhex("302a300506032b656e032100") + peer)), true)
            generateSecret()
        }
    }

    companion object {
        fun generate(): X25519Keys {
            val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
            val u = (pair.public as XECPublicKey).u.toByteArray().reversedArray().copyOf(32)
            return X25519Keys((pair.private as XECPrivateKey).scalar.get(), u)
        }

        private fun unhex(text: String): ByteArray = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}

/** The Noise NK responder's handshake state, from the spec's HandshakeState and SymmetricState. */
private class NkResponder(private val static: X25519Keys) {
    private var h = "Noise_NK_25519_ChaChaPoly_SHA256".toByteArray() // exactly 32 bytes, so used as is
    private var ck = h.copyOf()
    private var k: ByteArray? = null
    private var n = 0L

    init {
        mixHash(ByteArray(0)) // prologue
        mixHash(static.public) // <- s
    }

    /** Reads `-> e, es` and writes `<- e, ee`; returns message 2 and the (receive, send) ciphers. */
    fun respond(message1: ByteArray): Pair<ByteArray, Pair<NoiseCipher, NoiseCipher>> {
        val re = message1.copyOfRange(0, 32)
        mixHash(re)
        mixKey(static.agree(re))
        val c1 = message1.copyOfRange(32, message1.size)
        NoiseCipher(k!!, n).decrypt(c1, h)
        mixHash(c1)
        val e = X25519Keys.generate()
        mixHash(e.public)
        mixKey(e.agree(re))
        val c2 = NoiseCipher(k!!, n).encrypt(ByteArray(0), h)
        mixHash(c2)
        val (k1, k2) = hkdf(ck, ByteArray(0))
        return (e.public + c2) to (NoiseCipher(k1) to NoiseCipher(k2))
    }

    private fun mixHash(data: ByteArray) {
        h = MessageDigest.getInstance("SHA-256").run { update(h); update(data); digest() }
    }

    private fun mixKey(input: ByteArray) {
        val (next, temp) = hkdf(ck, input)
        ck = next
        k = temp
        n = 0
    }

    private fun hkdf(key: ByteArray, input: ByteArray): Pair<ByteArray, ByteArray> {
        fun mac(k: ByteArray, data: ByteArray) = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(k, "HmacSHA256")); doFinal(data) }
        val temp = mac(key, input)
        val out1 = mac(temp, byteArrayOf(1))
        return out1 to mac(temp, out1 + byteArrayOf(2))
    }
}

/** ChaCha20-Poly1305 with the Noise nonce: 4 zero bytes and a 64-bit little-endian counter. */
private class NoiseCipher(private val key: ByteArray, private var n: Long = 0) {
    fun encrypt(plain: ByteArray, ad: ByteArray = ByteArray(0)) = run(Cipher.ENCRYPT_MODE, plain, ad)
    fun decrypt(sealed: ByteArray, ad: ByteArray = ByteArray(0)) = run(Cipher.DECRYPT_MODE, sealed, ad)

    private fun run(mode: Int, data: ByteArray, ad: ByteArray): ByteArray {
        val nonce = ByteArray(12)
        for (i in 0 until 8) nonce[4 + i] = (n shr (8 * i)).toByte()
        val out = Cipher.getInstance("ChaCha20-Poly1305").run {
            init(mode, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce))
            updateAAD(ad)
            doFinal(data)
        }
        // Unlike the Noise spec, which reserves the counter value 2^64−1 and makes any further
        // encrypt or decrypt fail, this stub checks no limit before counting on.
        n++
        return out
    }
}

/** One relay client session: the handshake on the first frame, then tunneled requests and sockets. */
class RelayResponder(private val host: StandInHost) : WebSocketListener() {
    private var ciphers: Pair<NoiseCipher, NoiseCipher>? = null
    private var buffer = ByteArray(0)
    private val terminals = ConcurrentHashMap<Int, StandInHost.Terminal>()
    private val sendLock = Any()
    private lateinit var socket: WebSocket

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        socket = webSocket
        val established = ciphers
        if (established == null) {
            try {
                val (message2, pair) = NkResponder(host.relayKeys).respond(bytes.toByteArray())
                ciphers = pair
                webSocket.send(message2.toByteString())
            } catch (e: Exception) {
                webSocket.close(4400, "handshake failed")
            }
            return
        }
        val plain = try {
            synchronized(established.first) { established.first.decrypt(bytes.toByteArray()) }
        } catch (e: Exception) {
            webSocket.close(4400, "bad frame")
            return
        }
        buffer += plain
        while (buffer.size >= 4) {
            val length = ByteBuffer.wrap(buffer, 0, 4).int
            if (buffer.size < 4 + length) break
            val message = Json.parseToJsonElement(buffer.copyOfRange(4, 4 + length).decodeToString()).jsonObject
            buffer = buffer.copyOfRange(4 + length, buffer.size)
            handle(message)
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    private fun handle(message: JsonObject) {
        val id = message.getValue("id").jsonPrimitive.int
        val headers = (message["headers"] as? JsonObject).orEmpty().mapValues { it.value.jsonPrimitive.content }
        when (message.str("t")) {
            "req" -> {
                val body = message.str("body")?.let { Base64.getDecoder().decode(it).decodeToString() }
                val answer = host.handle(message.str("method") ?: "GET", message.str("path") ?: "/", headers["authorization"], body)
                send(buildJsonObject {
                    put("t", "res")
                    put("id", id)
                    put("status", answer.status)
                    put("headers", buildJsonObject { put("content-type", "application/json") })
                    put("body", Base64.getEncoder().encodeToString(answer.body.toByteArray()))
                })
            }
            "ws-open" -> {
                val path = message.str("path") ?: "/"
                if (!host.isSocketPath(path.substringBefore('?')) || !host.authorized(headers["authorization"])) {
                    send(buildJsonObject { put("t", "ws-error"); put("id", id); put("status", if (host.isSocketPath(path.substringBefore('?'))) 401 else 404) })
                    return
                }
                send(buildJsonObject { put("t", "ws-opened"); put("id", id) })
                val terminal = host.openTerminal(path, object : TerminalSink {
                    override fun output(text: String) = send(buildJsonObject { put("t", "ws-msg"); put("id", id); put("data", text) })
                    override fun close(code: Int) {
                        terminals.remove(id)
                        send(buildJsonObject { put("t", "ws-close"); put("id", id); put("code", code) })
                    }
                })
                if (terminal == null) send(buildJsonObject { put("t", "ws-close"); put("id", id); put("code", 4404) })
                else terminals[id] = terminal
            }
            "ws-msg" -> terminals[id]?.message(message.str("data").orEmpty())
            "ws-close" -> terminals.remove(id)
        }
    }

    /** Frames a message, encrypts it in pieces that fit one Noise message, and sends them in order. */
    private fun send(message: JsonObject) {
        val payload = message.toString().toByteArray()
        val framed = ByteBuffer.allocate(4).putInt(payload.size).array() + payload
        synchronized(sendLock) {
            val cipher = ciphers!!.second
            for (start in framed.indices step 65519) {
                socket.send(cipher.encrypt(framed.copyOfRange(start, minOf(start + 65519, framed.size))).toByteString())
            }
        }
    }
}
