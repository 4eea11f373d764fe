package dev.renbeza.mobile.ui.onboarding

/** A failed connection attempt, with the refused host when known. */
data class ConnectionFailure(val message: String, val refusedHost: String? = null)
