/*
 * Holds spaces split into groups and ungrouped ones plus an id ordering, and derives the first
 * Brain space, the ordered rows without Brain spaces, and a flattened list of every non-Brain
 * space.
 */
package dev.renbeza.core

import kotlinx.serialization.Serializable

@Serializable
data class SpaceListing(
    val groups: List<SpaceGroup> = emptyList(),
    val ungrouped: List<SpaceSummary> = emptyList(),
    val order: List<String> = emptyList(),
) {
    /**
     * The first [SpaceKind.brain] space among the ungrouped ones, or null if there is none.
     */
    val brain: SpaceSummary?
        get() = ungrouped.firstOrNull { it.kind == SpaceKind.brain }

    /**
     * The rows the list renders — the Brain is handled by [brain] above, so it is
     * NOT in `entries`.
     *
     * Groups and non-Brain ungrouped spaces are emitted in `order` first, then any
     * remaining groups and spaces are appended in their original order.
     */
    val entries: List<SpaceListingEntry>
        get() {
            // Every Brain space is removed, so none becomes a row even if its id is listed in
            // order.
            val spaces = ungrouped.filterNot { it.kind == SpaceKind.brain }
            val byId = mutableMapOf<String, SpaceListingEntry>()
            for (g in groups) byId[g.id] = SpaceListingEntry.Group(g)
            // Spaces are added after groups, so a space sharing a group's id replaces that group
            // in this map.
            for (s in spaces) byId[s.id] = SpaceListingEntry.Space(s)
            val seen = mutableSetOf<String>()
            val out = mutableListOf<SpaceListingEntry>()
            // Unknown and repeated ids are skipped; e.g. order ["b","x","b"] with groups a, b and
            // space c yields b, a, c.
            for (id in order) {
                byId[id]?.let { if (seen.add(id)) out += it }
            }
            // seen spans all three loops, so an id already emitted is never added again.
            for (g in groups) {
                if (seen.add(g.id)) out += SpaceListingEntry.Group(g)
            }
            for (s in spaces) {
                if (seen.add(s.id)) out += SpaceListingEntry.Space(s)
            }
            return out
        }

    /**
     * Every space in the listing, flattened: group members and the non-Brain
     * ungrouped spaces, each expanded via its `flattened` list.
     */
    val allSpaces: List<SpaceSummary>
        get() {
            val direct = groups.flatMap { it.spaces } + ungrouped.filterNot { it.kind == SpaceKind.brain }
            return direct.flatMap { it.flattened }
        }
}
