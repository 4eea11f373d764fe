/*
 * Serializable holder joining a token and device ID with a PairedServer.
 */
package dev.renbeza.core

import kotlinx.serialization.Serializable

@Serializable
data class PairResult(
    val token: String,
    val deviceId: String,
    val server: PairedServer,
)
