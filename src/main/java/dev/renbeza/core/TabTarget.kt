/*
 * Serializable pairing of a tab snapshot with a pane id, a target kind and an optional
 * conversation id.
 */
package dev.renbeza.core

import kotlinx.serialization.Serializable

@Serializable
data class TabTarget(
    val tab: TabSummary,
    val paneId: String,
    val conversationId: String? = null,
    val kind: TabTargetKind,
)
