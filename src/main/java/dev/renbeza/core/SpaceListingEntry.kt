/*
 * Wraps either a group or a space as one listing row; group ids get a "group:" prefix so they
 * differ from the plain space ids.
 */
package dev.renbeza.core

/**
 * One row in a flat listing.
 */
sealed class SpaceListingEntry {
    abstract val id: String

    data class Group(val group: SpaceGroup) : SpaceListingEntry() {
        override val id: String get() = "group:${group.id}"
    }

    data class Space(val space: SpaceSummary) : SpaceListingEntry() {
        override val id: String get() = space.id
    }
}
