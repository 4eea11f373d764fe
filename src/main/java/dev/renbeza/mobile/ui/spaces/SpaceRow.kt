package dev.renbeza.mobile.ui.spaces

import dev.renbeza.core.SpaceSummary

/** One row in a Space list; `depth` is its nesting level. */
internal data class SpaceRow(val space: SpaceSummary, val depth: Int)
