/*
 * Immutable serializable snapshot of one conversation: identity, steps, agent activity, tab link,
 * pending request and seen state.
 */
package dev.renbeza.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Decoding needs only id, seat, spaceId and title; other keys fall back to these defaults.
 */
@Serializable
data class ConversationSummary(
    val id: String,
    val seat: String,
    val spaceId: String,
    val title: String,
    val summary: String? = null,
    val steps: List<ConversationStep> = emptyList(),
    val activity: AgentActivity = AgentActivity.idle,
    val lastAction: String? = null,
    val terminalOpen: Boolean = false,
    val tab: ConversationTabRef? = null,
    val lastActivityAt: Double = 0.0,
    val mode: String? = null,
    val pendingRequest: PendingRequest? = null,
    val waiting: JsonObject? = null,
    val seen: Boolean = false,
)
