/*
 * Serializable server record; publicKey defaults to null when absent from decoded input.
 */
package dev.renbeza.core

import kotlinx.serialization.Serializable

@Serializable
data class PairedServer(
    val id: String,
    val name: String,
    val publicKey: String? = null,
)
