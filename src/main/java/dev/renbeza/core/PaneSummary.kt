/*
 * Holds a serializable snapshot of one pane; the nullable fields default to null, so they may be
 * left out when constructing or decoding one.
 */
package dev.renbeza.core

import kotlinx.serialization.Serializable

/**
 * One pane. Only panes with a [conversationId] are agent panes; [activity],
 * [tool] and [title] are null when not known.
 */
@Serializable
data class PaneSummary(
    val id: String,
    val number: Int,
    val name: String? = null,
    val label: String,
    val conversationId: String? = null,
    val activity: AgentActivity? = null,
    val tool: String? = null,
    /** The conversation title; null for a user pane or an untitled conversation. */
    val title: String? = null,
) {
    /**
     * Computed on each read with no backing field, so it always matches conversationId and
     * kotlinx.serialization does not write it out.
     */
    val isAgent: Boolean get() = conversationId != null
}
