/*
 * Lists space kinds; kotlinx serialization writes each lowercase constant name unchanged.
 */
package dev.renbeza.core

import kotlinx.serialization.Serializable

@Serializable
enum class SpaceKind {
    brain, folder, worktree
}
