/*
 * Serializable git state for a space; only repoName lacks a default and must be supplied.
 */
package dev.renbeza.core

import kotlinx.serialization.Serializable

@Serializable
data class SpaceGit(
    val branch: String? = null,
    val repoName: String,
    val isRoot: Boolean = false,
    val linkedWorktree: Boolean = false,
    val pullRequest: PullRequestBadge? = null,
)
