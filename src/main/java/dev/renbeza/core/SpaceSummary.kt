/*
 * Models a serializable tree of spaces, each carrying optional git data, agent counts, tab count
 * and nested children, and builds the per-workspace Documents entry.
 */
package dev.renbeza.core

import kotlinx.serialization.Serializable

/**
 * Only id and name lack defaults, so decoding needs just those two keys and fills every other
 * field when it is missing.
 */
@Serializable
data class SpaceSummary(
    val id: String,
    val kind: SpaceKind = SpaceKind.folder,
    val name: String,
    val path: String = "",
    val git: SpaceGit? = null,
    val agents: AgentCounts = AgentCounts(),
    val tabCount: Int = 0,
    val icon: String? = null,
    val children: List<SpaceSummary> = emptyList(),
) {
    // This space followed by all of its descendants, depth-first.
    val flattened: List<SpaceSummary>
        get() = listOf(this) + children.flatMap { it.flattened }

    /**
     * Example: brain("ws-7") yields id "brain:ws-7" with no children, git or icon.
     */
    companion object {
        // Identity for the per-workspace Documents (Brain) scope. The primary workspace keeps
        // the bare "brain" id; others are namespaced by workspace id.
        fun brain(workspaceId: String): SpaceSummary = SpaceSummary(
            id = if (workspaceId == "workspace-1") "brain" else "brain:$workspaceId",
            kind = SpaceKind.brain,
            name = "Documents",
            path = "",
        )
    }
}
