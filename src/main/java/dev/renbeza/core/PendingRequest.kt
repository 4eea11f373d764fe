package dev.renbeza.core

import kotlinx.serialization.Serializable

/**
 * A pending request awaiting an answer. [kind] names the kind of request;
 * [summary] is the text to show for it and defaults to empty.
 */
@Serializable
data class PendingRequest(
    val id: String,
    val kind: String,
    val summary: String = "",
)
