/*
 * Holds composable lambdas as properties of a single object, so each is built once when the object
 * loads and every use shares the same instance. The back lambda draws a mirrored arrow icon whose
 * content description gives screen readers a label. The welcome lambda emits its content in order:
 * top spacing, the app mark, the title, a small gap, then a full-width, start-aligned column of
 * feature rows.
 */
package dev.renbeza.mobile.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Static composable lambdas used by the onboarding tour.
internal object OnboardingTourContent {

  // Icon of the tour's back button.
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
      contentDescription = "Back",
    )
  }

  // Welcome step: app mark, title and the list of features.
  internal val welcome: @Composable () -> Unit = {
    Spacer(Modifier.height(16.dp))
    AppMark()
    StepTitle("renbeza", "Your second brain, with AI agents working in it.")
    Spacer(Modifier.height(4.dp))
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(16.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // Rows render top to bottom in call order; spacedBy(16.dp) puts gaps only between rows, so
      // three rows add 2 × 16 = 32 dp.
      FeatureRow(
        Icons.Outlined.Terminal,
        "Agents in tabs on your PC",
        "Each agent runs in its own tab, in a space of your workspace.",
      )
      // Each row takes an icon, a short heading and a longer line, in that order.
      FeatureRow(
        Icons.Outlined.Description,
        "Your documents",
        "Notes and documents the agents read and write, kept on your PC.",
      )
      // A fourth row would add one more 16 dp gap.
      FeatureRow(
        Icons.Outlined.PhoneAndroid,
        "Follow them from your phone",
        "See what every agent is doing and talk to it from here.",
      )
    }
  }
}
