/*
 * Serializable single-field holder for a relay URL, kept as a string.
 */
package dev.renbeza.core

import kotlinx.serialization.Serializable

@Serializable
data class RelayInfo(val url: String)
