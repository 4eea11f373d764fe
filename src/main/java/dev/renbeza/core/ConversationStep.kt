package dev.renbeza.core

import kotlinx.serialization.Serializable

/**
 * One checkable step of a conversation.
 */
@Serializable
data class ConversationStep(
    val text: String,
    val done: Boolean = false,
)
