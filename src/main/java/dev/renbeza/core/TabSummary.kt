/*
 * Serializable tab snapshot with ids, number, label, panes and optional activity; omitted optional
 * fields decode to their defaults.
 */
package dev.renbeza.core

import kotlinx.serialization.Serializable

@Serializable
data class TabSummary(
    val id: String,
    val spaceId: String,
    val number: Int,
    val name: String? = null,
    val label: String,
    val panes: List<PaneSummary> = emptyList(),
    val activity: AgentActivity? = null,
)
