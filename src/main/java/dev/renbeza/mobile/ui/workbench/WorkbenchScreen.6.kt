/*
 * Renders one entry of the workbench tab list as a Material list item with a numbered chip, an
 * activity badge and an overflow menu. Tapping the row passes the tab's id to onOpen. A long-press
 * or the overflow button sets a local menuOpen flag, which expands a dropdown offering Rename and
 * Close. Each menu item clears that flag before calling the caller's callback, so the card never
 * changes the tab itself. For split tabs, each pane gets its own row whose tap passes the pane's
 * id to the same onOpen, so onOpen receives either a tab id or a pane id.
 */
package dev.renbeza.mobile.ui.workbench

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.renbeza.core.PaneSummary
import dev.renbeza.core.TabSummary
import dev.renbeza.mobile.ui.components.ActivityBadge
import dev.renbeza.mobile.ui.components.countLabel

// Draws one tab's row with its label, pane count, number badge, activity, actions menu and panes.
@Composable
@OptIn(ExperimentalFoundationApi::class)
private fun TabCard(
    tab: TabSummary,
    onOpen: (String) -> Unit,
    onRename: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // menuOpen is remembered per card, so it survives recomposition but resets when the card
    // leaves composition. Long-press and the overflow button set it; dismissing the menu or
    // choosing any item clears it.
    var menuOpen by remember { mutableStateOf(false) }
    // The card is a column holding the tab row plus, for split tabs, one row per pane.
    Column(modifier = modifier) {
        // Putting the list item and the dropdown in their own Box anchors the menu to the tab row
        // rather than to the whole card with its pane rows.
        Box {
            ListItem(
                headlineContent = {
                    Text(tab.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                supportingContent =
                    if (tab.panes.size > 1) {
                        { Text(countLabel(tab.panes.size, "pane")) }
                    } else {
                        // A null supportingContent leaves only the headline, so a single-pane tab
                        // shows as a one-line row; a tab with 3 panes gets countLabel(3, "pane")
                        // underneath.
                        null
                    },
                leadingContent = {
                    Box(
                        modifier =
                            Modifier
                                .sizeIn(minWidth = 32.dp, minHeight = 32.dp)
                                .background(
                                    MaterialTheme.colorScheme.secondaryContainer,
                                    RoundedCornerShape(10.dp),
                                ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The number is shown as given; sizeIn sets only minimums, so the chip is
                        // at least 32dp square and grows wider for longer numbers.
                        Text(
                            tab.number.toString(),
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                        )
                    }
                },
                trailingContent = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ActivityBadge(tab.activity)
                        // The button opens the same menu as the long-press, so the actions can
                        // also be reached with a single tap.
                        IconButton(onClick = { menuOpen = true }) {
                            Icon(
                                imageVector = Icons.Default.MoreVert,
                                contentDescription = "Tab actions",
                            )
                        }
                    }
                },
                modifier =
                    Modifier.combinedClickable(
                        onClick = { onOpen(tab.id) },
                        onLongClick = { menuOpen = true },
                        onLongClickLabel = "Tab actions",
                    ),
            )
            // Contextual actions menu.
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
            ) {
                // Both items clear menuOpen before calling their callback, so the menu collapses
                // whichever action is chosen.
                DropdownMenuItem(
                    text = { Text("Rename") },
                    onClick = {
                        menuOpen = false
                        onRename()
                    },
                )
                DropdownMenuItem(
                    text = { Text("Close") },
                    onClick = {
                        menuOpen = false
                        onClose()
                    },
                )
            }
        }
        // Only tabs with more than one pane list their panes.
        if (tab.panes.size > 1) {
            // Pane rows pass pane.id instead of tab.id to onOpen, so the caller's handler must
            // accept ids of both kinds.
            tab.panes.forEach { pane ->
                PaneRow(pane = pane, onClick = { onOpen(pane.id) })
            }
        }
        // The divider is inset 16dp on both sides and comes after any pane rows, so it separates
        // whole cards rather than single rows.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.outlineVariant,
        )
    }
}
