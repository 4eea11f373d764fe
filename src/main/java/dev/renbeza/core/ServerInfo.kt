/*
 * Describes a server as a serializable record: required id and name, plus optional details.
 */
package dev.renbeza.core

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from input and decode to null or an empty list.
 */
@Serializable
data class ServerInfo(
    val id: String,
    val name: String,
    val version: String? = null,
    val publicKey: String? = null,
    val relay: RelayInfo? = null,
    val capabilities: List<String> = emptyList(),
)
