package dev.renbeza.core

/** One HTTP request, ready to execute. */
data class TransportRequest(
    val method: String,
    val path: String,
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
)
