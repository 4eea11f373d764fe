package dev.renbeza.core

import kotlinx.serialization.Serializable

/** An ordered, named group of spaces. */
@Serializable
data class SpaceGroup(
    val id: String,
    val name: String,
    val spaces: List<SpaceSummary> = emptyList(),
)
