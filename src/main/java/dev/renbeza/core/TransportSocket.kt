/*
 * Abstracts a WebSocket: send pushes text frames, close ends it with a code and reason, and cancel
 * takes neither.
 */
package dev.renbeza.core

/**
 * A WebSocket, frames up and frames down.
 */
interface TransportSocket {
    fun send(text: String): Boolean

    /** 1000 is a normal close. */
    fun close(code: Int, reason: String): Boolean

    fun cancel()

    /**
     * Every event has an empty default body, so implementers override only the ones they handle.
     */
    interface Listener {
        fun onOpen() {}
        fun onText(text: String) {}
        fun onBinary(bytes: ByteArray) {}
        fun onClosing(code: Int, reason: String) {}
        fun onClosed(code: Int, reason: String) {}
        fun onFailure(message: String, status: Int?) {}
    }
}
