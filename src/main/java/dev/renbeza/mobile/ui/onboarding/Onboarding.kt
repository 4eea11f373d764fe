/*
 * The first-launch tour: Welcome (what the app does), Pair (the add-host form) and Ready. Pairing
 * moves on to Ready; finishing stores onboardingDone through FinishOnboardingAction, and the root
 * then shows the app.
 */
package dev.renbeza.mobile.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.renbeza.mobile.AppModel

@Composable
fun OnboardingTour(model: AppModel) {
    var step by rememberSaveable { mutableStateOf(TourStep.Welcome) }
    val finish = remember(model) { FinishOnboardingAction(model) }
    // Back walks the steps back; on Welcome it leaves the app as usual.
    BackHandler(enabled = step != TourStep.Welcome) { step = TourStep.entries[step.ordinal - 1] }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Box(
            Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopCenter,
        ) {
            Column(
                modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                if (step != TourStep.Welcome) {
                    Row(Modifier.fillMaxWidth()) {
                        IconButton(
                            onClick = { step = TourStep.entries[step.ordinal - 1] },
                            content = OnboardingTourContent.backIcon,
                        )
                    }
                }
                when (step) {
                    TourStep.Welcome -> {
                        OnboardingTourContent.welcome()
                        Button(onClick = { step = TourStep.Pair }, modifier = Modifier.fillMaxWidth()) { Text("Get started") }
                    }
                    TourStep.Pair -> {
                        StepTitle("Pair with your PC", "Scan or paste the pairing link your host shows, or type its address and code.")
                        AddHostForm(model, onPaired = { step = TourStep.Ready })
                    }
                    TourStep.Ready -> {
                        AppMark()
                        StepTitle("You're all set", "${model.host?.name ?: "Your host"} is paired. Its spaces and agents are one tap away.")
                        Button(onClick = finish, modifier = Modifier.fillMaxWidth()) { Text("Start") }
                    }
                }
            }
        }
    }
}

/** The app's mark: a brain in a filled circle. */
@Composable
internal fun AppMark() {
    Box(
        modifier = Modifier.size(96.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.Psychology, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
    }
}

@Composable
internal fun StepTitle(title: String, subtitle: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Text(subtitle, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

@Composable
internal fun FeatureRow(icon: ImageVector, title: String, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(28.dp))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
