/*
 * Tests the relay tunnel's wire format. Tunnel converts TunnelMessage values to and from JSON and
 * frames them as bytes, and TunnelDecoder rebuilds messages from bytes that arrive in arbitrary
 * pieces. Malformed JSON, bad base64 and oversized frames throw TunnelException.
 */
package dev.renbeza.core

import dev.renbeza.core.relay.Tunnel
import dev.renbeza.core.relay.TunnelDecoder
import dev.renbeza.core.relay.TunnelException
import dev.renbeza.core.relay.TunnelMessage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TunnelTest {
    @Test fun messagesSurviveTheRoundTrip() {
        val req = Tunnel.parse(Tunnel.toJson(TunnelMessage.Req(3, "POST", "/api/pair", mapOf("Content-Type" to "json"), byteArrayOf(1, 2)))) as TunnelMessage.Req
        // Header names come back lowercased.
        assertEquals(mapOf("content-type" to "json"), req.headers)
        assertArrayEquals(byteArrayOf(1, 2), req.body)
        // An empty request body parses back as null, while a response with a null body parses back
        // as an empty array.
        assertNull((Tunnel.parse(Tunnel.toJson(TunnelMessage.Req(4, "GET", "/", emptyMap(), ByteArray(0)))) as TunnelMessage.Req).body)
        val res = Tunnel.parse(Tunnel.toJson(TunnelMessage.Res(5, 200, emptyMap(), null))) as TunnelMessage.Res
        assertArrayEquals(ByteArray(0), res.body)
        assertTrue((Tunnel.parse(Tunnel.toJson(TunnelMessage.Res(5, 200, emptyMap(), stream = true))) as TunnelMessage.Res).stream)
        // A WsMsg carrying both text and bytes comes back with only the bytes.
        val binary = Tunnel.parse(Tunnel.toJson(TunnelMessage.WsMsg(6, text = "x", bytes = byteArrayOf(9)))) as TunnelMessage.WsMsg
        assertArrayEquals(byteArrayOf(9), binary.bytes)
        assertNull(binary.text)
        // WsClose's reason defaults to null, so the two forms compare equal.
        assertEquals(TunnelMessage.WsClose(7, 4404, null), Tunnel.parse(Tunnel.toJson(TunnelMessage.WsClose(7, 4404))))
        // A ws-error without a code parses with 502, and an unknown "t" yields Unknown with its
        // type rather than an error.
        assertEquals(TunnelMessage.WsError(8, 502), Tunnel.parse("""{"t":"ws-error","id":8}"""))
        assertEquals(TunnelMessage.Unknown(9, "ping"), Tunnel.parse("""{"t":"ping","id":9}"""))
    }

    @Test fun malformedMessagesAreRefused() {
        // Covers a non-object, broken JSON, a missing t or id, a non-string t, an incomplete res
        // and invalid base64; the text is the failure message.
        for (text in listOf("[]", "{", """{"id":1}""", """{"t":"req"}""", """{"t":5,"id":1}""", """{"t":"res","id":1}""", """{"t":"ws-msg","id":1,"b64":"!!"}""")) {
            assertTrue(text, runCatching { Tunnel.parse(text) }.exceptionOrNull() is TunnelException)
        }
        assertTrue(runCatching { Tunnel.frame(ByteArray(Tunnel.MAX_MESSAGE + 1)) }.exceptionOrNull() is TunnelException)
    }

    @Test fun theDecoderReassemblesSplitFramesAndRefusesOversizedOnes() {
        // Two whole messages and then the first three bytes of an empty frame. Fed three bytes at
        // a time, the decoder emits both messages and holds the incomplete tail without emitting
        // or throwing.
        val bytes = Tunnel.encode(TunnelMessage.WsOpened(1)) + Tunnel.encode(TunnelMessage.ReqCancel(2)) + Tunnel.frame(ByteArray(0)).copyOf(3)
        val decoder = TunnelDecoder()
        val out = bytes.toList().chunked(3).flatMap { decoder.push(it.toByteArray()) }
        assertEquals(listOf(TunnelMessage.WsOpened(1), TunnelMessage.ReqCancel(2)), out)
        // Each four-byte header is refused on its own, before any payload arrives.
        assertTrue(runCatching { TunnelDecoder().push(byteArrayOf(0x7f, 0, 0, 0)) }.exceptionOrNull() is TunnelException)
        assertTrue(runCatching { TunnelDecoder().push(byteArrayOf(-1, 0, 0, 0)) }.exceptionOrNull() is TunnelException)
        // chunk splits 150000 bytes into pieces of at most 65519: 65519 + 65519 + 18962 = 150000.
        assertEquals(listOf(65519, 65519, 18962), Tunnel.chunk(ByteArray(150000)).map { it.size })
        assertTrue(Tunnel.chunk(ByteArray(0)).isEmpty())
    }
}
