package dev.renbeza.mobile.ui.spaces

/** One section: rows under an optional title. */
internal data class SpaceSection(val id: String, val title: String?, val rows: List<SpaceRow>)
