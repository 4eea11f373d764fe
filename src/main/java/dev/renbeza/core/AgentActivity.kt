/*
 * Three serializable agent states, named in lowercase as serialized.
 */
package dev.renbeza.core

import kotlinx.serialization.Serializable

@Serializable
enum class AgentActivity {
    idle,
    working,
    blocked,
}
