package dev.renbeza.core

import kotlinx.serialization.Serializable

/** A conversation tab. */
@Serializable
data class ConversationTabRef(
    val id: String,
    val number: Int,
    val label: String,
    val pane: Int = 0
)
