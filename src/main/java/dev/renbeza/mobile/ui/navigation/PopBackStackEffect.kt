/*
 * Pops the navigation back stack once when first composed, and the Unit key keeps later
 * recompositions from popping again.
 */
package dev.renbeza.mobile.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController

/** Pops the back stack once, from a coroutine rather than directly during composition. */
@Composable
internal fun PopBackStackEffect(nav: NavHostController) {
    LaunchedEffect(Unit) { nav.popBackStack() }
}
