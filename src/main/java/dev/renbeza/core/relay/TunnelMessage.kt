/*
 * Defines a closed set of tunnel message kinds (HTTP requests and responses, body chunks,
 * cancellation, and WebSocket open, message, close and error events), each carrying an integer id.
 */
package dev.renbeza.core.relay

sealed class TunnelMessage {
    /**
     * Every variant must supply this id, so callers can read it without matching the subtype.
     */
    abstract val id: Int

    /**
     * Because body is a ByteArray, the generated equals and hashCode compare it by reference, not
     * content; the same holds for Res, ResBody and WsMsg.
     */
    data class Req(
        override val id: Int,
        val method: String,
        val path: String,
        val headers: Map<String, String>,
        val body: ByteArray? = null,
    ) : TunnelMessage()

    data class Res(
        override val id: Int,
        val status: Int,
        val headers: Map<String, String>,
        val body: ByteArray? = null,
        val stream: Boolean = false,
    ) : TunnelMessage()

    data class ResBody(override val id: Int, val bytes: ByteArray) : TunnelMessage()
    data class ResEnd(override val id: Int, val error: String? = null) : TunnelMessage()
    data class ReqCancel(override val id: Int) : TunnelMessage()
    data class WsOpen(override val id: Int, val path: String, val headers: Map<String, String>) : TunnelMessage()
    data class WsOpened(override val id: Int) : TunnelMessage()
    data class WsMsg(
        override val id: Int,
        val text: String? = null,
        val bytes: ByteArray? = null,
    ) : TunnelMessage()

    data class WsClose(override val id: Int, val code: Int? = null, val reason: String? = null) : TunnelMessage()
    data class WsError(override val id: Int, val status: Int) : TunnelMessage()
    data class Unknown(override val id: Int, val type: String) : TunnelMessage()
}
