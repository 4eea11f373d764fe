/*
 * Names the two kinds of tab target, serialized by their constant names.
 */
package dev.renbeza.core

import kotlinx.serialization.Serializable

@Serializable
enum class TabTargetKind { agent, shell }
