package dev.renbeza.core

import kotlinx.serialization.Serializable

/** Error body sent by the server. */
@Serializable
data class ApiErrorBody(
    val error: String
)
