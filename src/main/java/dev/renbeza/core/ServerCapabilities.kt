/*
 * Compile-time capability name strings, compared against what a server advertises.
 */
package dev.renbeza.core

/** Capability names a server may advertise. */
object ServerCapabilities {
    const val REPLAY_SCRUBBED = "replay-scrubbed"
}
