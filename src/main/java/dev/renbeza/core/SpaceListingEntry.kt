/*
 * Wraps either a group or a space as one listing row; group ids get a "group:" prefix so they
 * differ from the plain space ids.
 */
package dev.renbeza.core

/**
 * One row in a flat listing.
 */
public sealed class SpaceListingEntry {
    public abstract val id: String

    public data class Group(val group: SpaceGroup) : SpaceListingEntry() {
        override val id: String get() = "group:${group.id}"
    }

    public data class Space(val space: SpaceSummary) : SpaceListingEntry() {
        override val id: String get() = space.id
    }
}
