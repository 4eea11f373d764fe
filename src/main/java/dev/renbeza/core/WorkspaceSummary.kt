package dev.renbeza.core

import kotlinx.serialization.Serializable

/** One workspace and how many spaces it holds. */
@Serializable
data class WorkspaceSummary(
    val id: String,
    val name: String,
    val spaceCount: Int = 0,
    val icon: String? = null,
)
