/*
 * Renders one tab as a card: a header row with the tab's label and an overflow menu, followed by
 * one indented row for each of its panes. Every click is passed to callbacks. Opening the header
 * hands `onOpen` the id from `defaultPane(tab)`, while opening a pane row hands it that pane's own
 * id. Rename and close reach the caller only through the menu. The only local state is whether the
 * menu is expanded.
 */
package dev.renbeza.mobile.ui.workbench

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.renbeza.core.PaneSummary
import dev.renbeza.core.TabSummary
import dev.renbeza.mobile.ui.components.ActivityBadge

// ─── Tab card ──────────────────────────────────────────────────────────────

@Composable
internal fun TabCard(
    tab: TabSummary,
    onOpen: (String) -> Unit,
    onRename: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with `remember`, so the flag survives recomposition but goes back to closed whenever
    // the card leaves composition.
    var menuOpen by remember { mutableStateOf(false) }

    Card(modifier = modifier) {
        ListItem(
            modifier = Modifier.clickable { onOpen(defaultPane(tab)) },
            headlineContent = {
                Text(text = tab.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            trailingContent = {
                Box {
                    // The enclosing `Box` anchors the `DropdownMenu` to this button, so the menu
                    // opens beside the icon and not at the card's corner.
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "Tab actions")
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Each item collapses the menu before calling its callback, so the menu
                        // does not stay expanded when the callback leaves the card on screen.
                        DropdownMenuItem(
                            leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                            text = { Text("Rename") },
                            onClick = { menuOpen = false; onRename() },
                        )
                        DropdownMenuItem(
                            leadingIcon = { Icon(Icons.Default.Close, contentDescription = null) },
                            text = { Text("Close tab") },
                            onClick = { menuOpen = false; onClose() },
                        )
                    }
                }
            },
        )
        // Pane rows follow the order of `tab.panes` inside the same card, and a tab with no panes
        // shows only the header.
        tab.panes.forEach { pane -> PaneRow(pane, onClick = { onOpen(pane.id) }) }
    }
}

/**
 * Draws one pane row with an agent or terminal icon, a single-line name and an activity badge.
 */
@Composable
private fun PaneRow(pane: PaneSummary, onClick: () -> Unit) {
    // `clickable` comes before `padding`, so the 48dp indent is part of the tap target. The
    // headline falls back from title to name to label: a null title with name "build" shows
    // "build".
    ListItem(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(start = 48.dp),
        leadingContent = {
            Icon(
                imageVector = if (pane.isAgent) Icons.Outlined.AutoAwesome else Icons.Outlined.Terminal,
                contentDescription = if (pane.isAgent) "Agent" else "Terminal",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        headlineContent = {
            Text(
                text = pane.title ?: pane.name ?: pane.label,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        trailingContent = { ActivityBadge(activity = pane.activity) },
    )
}
