/*
 * Lists the onboarding tour steps, and declaration order sets each step's ordinal.
 */
package dev.renbeza.mobile.ui.onboarding

internal enum class TourStep {
    Welcome,

    Pair,

    Ready,
}
