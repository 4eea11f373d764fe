/*
 * Turns a stream of inbound byte pieces back into tunnel messages, using a two-phase state machine
 * that reads a prefix and then a body. The state lives in the fields and carries over between push
 * calls, so one decoder serves exactly one ordered byte stream.
 */
package dev.renbeza.core.relay

/**
 * Reassembles tunnel messages from inbound byte pieces, which may be split at
 * arbitrary points.
 *
 * Each message arrives as a 4-byte big-endian length prefix followed by the
 * JSON payload. The prefix is stripped before parsing; [Tunnel.parse] always
 * sees the raw JSON payload.
 */
class TunnelDecoder {
    /**
     * Holds a partly received prefix. A null body means the decoder is still reading the prefix.
     */
    private val header = ByteArray(4)
    private var headerFilled = 0
    private var body: ByteArray? = null
    private var bodyFilled = 0

    /** Push one inbound piece; returns the messages completed by it (in order). */
    @Throws(TunnelException::class)
    fun push(piece: ByteArray): List<TunnelMessage> {
        val out = mutableListOf<TunnelMessage>()
        var offset = 0
        while (offset < piece.size) {
            val buf = body
            if (buf == null) {
                val take = minOf(4 - headerFilled, piece.size - offset)
                piece.copyInto(header, headerFilled, offset, offset + take)
                headerFilled += take
                offset += take
                if (headerFilled < 4) {
                    // The partial prefix stays in header and is finished on the next push.
                    break // need more bytes for the length prefix
                }
                val length = ((header[0].toInt() and 0xFF) shl 24) or
                    ((header[1].toInt() and 0xFF) shl 16) or
                    ((header[2].toInt() and 0xFF) shl 8) or
                    (header[3].toInt() and 0xFF)
                // The prefix is read as a signed Int, so a set top bit shows up as negative. Both
                // checks run before allocating, which bounds memory.
                if (length < 0 || length > Tunnel.MAX_MESSAGE) {
                    throw TunnelException("tunnel message too large")
                }
                headerFilled = 0
                body = ByteArray(length)
                bodyFilled = 0
            } else {
                val take = minOf(buf.size - bodyFilled, piece.size - offset)
                piece.copyInto(buf, bodyFilled, offset, offset + take)
                bodyFilled += take
                offset += take
            }
            val completed = body
            // This check runs after both branches, so a zero-length body completes without waiting
            // for more bytes.
            if (completed != null && bodyFilled == completed.size) {
                // If parsing fails, the exception leaves push, and any messages already completed
                // in this call are not returned.
                out += Tunnel.parse(completed.toString(Charsets.UTF_8))
                body = null
            }
        }
        return out
    }
}
