/*
 * Serializable pull request summary; isDraft is optional and defaults to false.
 */
package dev.renbeza.core

import kotlinx.serialization.Serializable

@Serializable
data class PullRequestBadge(
    val number: Int,
    val url: String,
    val state: String,
    val isDraft: Boolean = false,
)
