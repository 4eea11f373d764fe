package dev.renbeza.mobile.ui.navigation

/** Where a deep link points. */
data class DeepLink(
    val tabId: String?,
    val paneId: String?,
    val hostKey: String? = null,
)
