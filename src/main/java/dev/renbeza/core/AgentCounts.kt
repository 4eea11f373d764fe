package dev.renbeza.core

import kotlinx.serialization.Serializable

/** Agent counts by activity. */
@Serializable
data class AgentCounts(
    val working: Int = 0,
    val idle: Int = 0,
    val blocked: Int = 0,
)
