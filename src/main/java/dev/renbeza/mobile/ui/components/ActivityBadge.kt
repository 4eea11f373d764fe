/*
 * Maps each AgentActivity to a theme colour and an English label, draws an 8dp circular presence
 * dot for one activity, and lays out per-state counts built from those dots. ActivityBadge and
 * CountItem both use activityColor and activityLabel, so the dot, its description and the count
 * text stay consistent. AgentCountsRow calls CountItem once per state in a fixed order, and each
 * CountItem decides whether to render.
 */
package dev.renbeza.mobile.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.renbeza.core.AgentActivity
import dev.renbeza.core.AgentCounts
import dev.renbeza.mobile.ui.theme.LocalActivityColors

/**
 * Reads a composition local, so it can only be called during composition; the exhaustive when
 * means a new enum value will not compile until it is mapped here.
 */
@Composable
fun activityColor(activity: AgentActivity): Color {
    val c = LocalActivityColors.current
    return when (activity) {
        AgentActivity.working -> c.working
        AgentActivity.blocked -> c.blocked
        AgentActivity.idle -> c.idle
    }
}

/**
 * Plain function, usable outside composition; its text becomes the dot's description and,
 * lowercased, part of each count description.
 */
fun activityLabel(activity: AgentActivity): String =
    when (activity) {
        AgentActivity.working -> "Working"
        AgentActivity.blocked -> "Blocked"
        AgentActivity.idle -> "Idle"
    }

/** Presence dot. Pulses while [AgentActivity.working]; otherwise steady. */
@Composable
fun ActivityBadge(
    activity: AgentActivity?,
    modifier: Modifier = Modifier,
) {
    // Keeping the 8dp footprint stops neighbouring content from shifting once the activity becomes
    // known.
    if (activity == null) {
        // No known activity: reserve the space, draw nothing.
        Box(modifier.size(8.dp))
        return
    }

    val alpha =
        if (activity == AgentActivity.working) {
            // The transition is only composed in this branch, so blocked and idle dots run no
            // animation.
            val t = rememberInfiniteTransition(label = "pulse")
            // Each 900ms leg fades from 1 to 0.35, and Reverse brings it back, so one full pulse
            // takes 1800ms.
            val a by t.animateFloat(
                initialValue = 1f,
                targetValue = 0.35f,
                animationSpec =
                    infiniteRepeatable(
                        animation = tween(durationMillis = 900),
                        repeatMode = RepeatMode.Reverse,
                    ),
                label = "pulseAlpha",
            )
            a
        } else {
            1f
        }

    // For example, blocked yields "Blocked" as the dot's accessibility text.
    val stateLabel = activityLabel(activity)
    Box(
        modifier
            // Expose the state as text so it does not rely on colour alone.
            .semantics(mergeDescendants = false) { contentDescription = stateLabel }
            .size(8.dp)
            .alpha(alpha)
            .background(activityColor(activity), CircleShape),
    )
}

/**
 * Count row: `blocked | working | idle`, a dot and count per state.
 * Renders only the states present.
 */
@Composable
fun AgentCountsRow(
    counts: AgentCounts,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The order is fixed whatever the counts are: blocked first, then working, then idle.
        CountItem(AgentActivity.blocked, counts.blocked)
        CountItem(AgentActivity.working, counts.working)
        CountItem(AgentActivity.idle, counts.idle)
    }
}

@Composable
private fun CountItem(
    activity: AgentActivity,
    count: Int,
) {
    // A zero or negative count emits nothing, so spacedBy gaps appear only between states that are
    // shown.
    if (count <= 0) return
    val label = activityLabel(activity).lowercase()
    // Dot and count merge into one node that reads as the count label.
    val description = countLabel(count, "$label agent")
    // For blocked, countLabel receives the count and "blocked agent".
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = description },
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ActivityBadge(activity = activity)
        Text(
            text = count.toString(),
            style = MaterialTheme.typography.labelMedium,
            color =
                if (activity == AgentActivity.idle) {
                    // The idle number uses the muted theme colour, while the other states match
                    // their dot colour.
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    activityColor(activity)
                },
        )
    }
}
