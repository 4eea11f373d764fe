/*
 * Draws the Spaces tab: an app bar with host and workspace menus over a pull-to-refresh list of
 * the selected workspace's spaces. SpacesScreen reads the AppModel's workspace, listing, error,
 * isLoading and loadedOnce on each recomposition and picks exactly one list state: the spaces, a
 * full-screen error, a loading placeholder or an empty message. When a listing exists, sections
 * groups its entries into titled and untitled sections, and rows flattens each space's children
 * into indented rows. SpaceListRow renders every row, reporting taps through onOpenSpace by space
 * id. Workspace changes go through model.selectWorkspace, and retries go through
 * model.refreshAsync.
 */
package dev.renbeza.mobile.ui.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Tab
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.renbeza.core.SpaceKind
import dev.renbeza.core.SpaceListing
import dev.renbeza.core.SpaceListingEntry
import dev.renbeza.core.SpaceSummary
import dev.renbeza.mobile.AppModel
import dev.renbeza.mobile.ui.components.AgentCountsRow
import dev.renbeza.mobile.ui.components.AdaptiveTopAppBar
import dev.renbeza.mobile.ui.components.countLabel
import dev.renbeza.mobile.ui.components.ContentUnavailable
import dev.renbeza.mobile.ui.components.LoadingState
import dev.renbeza.mobile.ui.components.SectionHeader
import dev.renbeza.mobile.ui.hosts.HostMenu
import dev.renbeza.mobile.ui.theme.LocalActivityColors
import kotlinx.coroutines.launch

/**
 * Spaces-tab list: the selected workspace's folders and worktrees, one Material 3
 * row each. Whole-row tap opens the space; pull-to-refresh reloads. The app bar
 * carries the hosts menu plus a workspace menu.
 */
@Composable
fun SpacesScreen(
    model: AppModel,
    contentPadding: PaddingValues,
    selectedSpaceId: String? = null,
    onAddHost: () -> Unit = {},
    onOpenSpace: (String) -> Unit,
) {
    // The same scroll behavior feeds the Scaffold's nestedScroll and the app bar, so scrolling the
    // list collapses the bar until it is fully hidden.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    val scope = rememberCoroutineScope()
    // Owned here rather than read from model.isLoading; refreshSpaces gets a setter so it can turn
    // the pull indicator on and off around its work.
    var refreshing by remember { mutableStateOf(false) }

    // The bottom inset is left to the LazyColumn's contentPadding, so rows can scroll behind the
    // navigation area while the last row still clears it.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            AdaptiveTopAppBar(
                title = { Text("Spaces") },
                scrollBehavior = scrollBehavior,
                actions = {
                    HostMenu(model, onAddHost = onAddHost)
                    WorkspaceMenu(model)
                },
            )
        },
        // The top bar owns the status bar inset; the list owns its own bottom inset.
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch { refreshSpaces(model) { refreshing = it } }
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(top = innerPadding.calculateTopPadding()),
        ) {
            // The banner sits above the list rather than inside it, and the list takes the
            // remaining height through weight, so the banner stays put while rows scroll.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
            ) {
                // Inline error banner, shown over the last-known spaces. An
                // unauthorized error turns the primary action into re-pairing,
                // not a refresh that cannot succeed.
                if (model.workspace != null) {
                    // This path only runs while a workspace is selected; with no workspace the
                    // same error appears as the list's full-screen state instead, so it is never
                    // shown twice.
                    model.error?.let { message ->
                        ErrorBanner(
                            message = message,
                            isLoading = model.isLoading,
                            onPairAgain = if (model.isUnauthorized) onAddHost else null,
                            onRetry = { model.refreshAsync() },
                        )
                    }
                }

                // Bottom padding is the caller's bottom inset plus 16dp, so with a 24dp navigation
                // inset the last row ends 40dp above the screen edge.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentPadding = PaddingValues(bottom = contentPadding.calculateBottomPadding() + 16.dp),
                ) {
                    // Read once into a local so the null check smart-casts. The branches below are
                    // ordered so a present workspace beats an error, and an error beats loading.
                    val workspace = model.workspace
                    if (workspace != null) {
                        // The brain heads the listing. A not-yet-loaded listing
                        // renders a synthesized brain row until the first query lands.
                        item(key = "brain-header") { BrainHeader() }
                        // The brain row is always depth 0 and always present once a workspace
                        // exists, falling back to SpaceSummary.brain(workspace.id) before the
                        // listing arrives.
                        item(key = "brain") {
                            val brain = model.listing?.brain ?: SpaceSummary.brain(workspace.id)
                            val row = SpaceRow(brain, 0)
                            SpaceListRow(
                                row = row,
                                selected = row.space.id == selectedSpaceId,
                                onOpenSpace = onOpenSpace,
                            )
                        }

                        val listing = model.listing
                        // With no listing and no load running, nothing follows the brain row: no
                        // empty text and no error row here, since errors show in the banner above.
                        if (listing == null) {
                            if (model.isLoading) {
                                item(key = "loading") {
                                    Text(
                                        text = "Loading spaces…",
                                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        } else {
                            // Header and row keys both carry the section id. LazyColumn needs
                            // every key in the list to be unique, so a space id must not repeat
                            // within one section.
                            sections(listing).forEach { section ->
                                item(key = "header:${section.id}") {
                                    // Untitled sections get a spacer instead of a header.
                                    if (section.title != null) {
                                        SectionHeader(section.title)
                                    } else {
                                        // The untitled spacer keeps 12dp of separation between an
                                        // untitled section and whatever precedes it.
                                        Box(Modifier.padding(top = 12.dp))
                                    }
                                }
                                items(
                                    section.rows,
                                    key = { "space:${section.id}:${it.space.id}" },
                                ) { row ->
                                    SpaceListRow(
                                        row = row,
                                        selected = row.space.id == selectedSpaceId,
                                        onOpenSpace = onOpenSpace,
                                    )
                                }
                            }
                        }
                    } else if (model.error != null) {
                        // Reached only with no workspace selected and an error set, so the list
                        // has nothing to show but this state.
                        item(key = "error-state") {
                            ContentUnavailable(
                                icon = Icons.Outlined.ErrorOutline,
                                title = "Can't load spaces",
                                description = model.error,
                            ) {
                                // Refreshing cannot clear an unauthorized error, so the only
                                // action offered is re-pairing through onAddHost.
                                if (model.isUnauthorized) {
                                    Button(onClick = onAddHost) {
                                        Text("Pair again")
                                    }
                                } else {
                                    // Disabled during a load so repeated taps do not stack refresh
                                    // requests.
                                    Button(enabled = !model.isLoading, onClick = { model.refreshAsync() }) {
                                        Text("Refresh")
                                    }
                                }
                            }
                        }
                    } else if (model.isLoading || !model.loadedOnce) {
                        item(key = "loading") { LoadingState() }
                    } else {
                        // Reached only after a load has completed with no workspace selected and
                        // no error.
                        item(key = "empty") {
                            Text(
                                text = "No workspaces for this host yet. Workspaces are created on the desktop app.",
                                modifier = Modifier.padding(horizontal = 16.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Workspace switcher: lists the host's workspaces; selecting one scopes spaces. */
@Composable
private fun WorkspaceMenu(model: AppModel) {
    // Menu open state is local to this button; the workspace choice itself lives in the model.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // Disabled when the host has no workspaces, so the menu can never open with no items.
        TextButton(
            onClick = { expanded = true },
            enabled = model.workspaces.isNotEmpty(),
        ) {
            // Falls back to a generic label while no workspace is selected.
            Text(
                text = model.workspace?.name ?: "Workspace",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(end = 4.dp),
            )
            Icon(Icons.Outlined.ExpandMore, contentDescription = "Switch workspace")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            model.workspaces.forEach { workspace ->
                DropdownMenuItem(
                    text = { Text(workspace.name) },
                    leadingIcon = { Icon(Icons.Outlined.Folder, contentDescription = null) },
                    trailingIcon = {
                        if (workspace.id == model.workspace?.id) {
                            Icon(Icons.Outlined.Check, contentDescription = null)
                        }
                    },
                    onClick = {
                        expanded = false
                        model.selectWorkspace(workspace.id)
                    },
                )
            }
        }
    }
}

/**
 * The listing in display order: each labeled group is one titled section holding
 * its members' rows; consecutive ungrouped top-level spaces join one untitled
 * section.
 */
private fun sections(listing: SpaceListing): List<SpaceSection> {
    // Entries are walked in order. For example, [Space A, Space B, Group G, Space D] yields
    // [untitled(A, B), G, untitled(D)]: D opens a new untitled section because the last section,
    // G, has a title.
    val sections = mutableListOf<SpaceSection>()
    for (entry in listing.entries) {
        when (entry) {
            is SpaceListingEntry.Group -> sections.add(
                SpaceSection(
                    id = entry.id,
                    title = entry.group.name,
                    rows = entry.group.spaces.flatMap { rows(it, 0) },
                ),
            )
            is SpaceListingEntry.Space -> {
                // Only the most recent section can absorb a space, and only if it is untitled, so
                // ungrouped spaces merge just while they are consecutive.
                val last = sections.lastOrNull()
                if (last != null && last.title == null) {
                    // copy keeps the section's id, so a merged untitled section keeps the id of
                    // its first space entry and its header key stays stable as spaces are
                    // appended.
                    sections[sections.lastIndex] = last.copy(rows = last.rows + rows(entry.space, 0))
                } else {
                    sections.add(SpaceSection(entry.id, null, rows(entry.space, 0)))
                }
            }
        }
    }
    return sections
}

/**
 * Depth-first preorder: a parent comes before its children, each one level deeper. A space with a
 * child that has its own child gives depths 0, 1 and 2, in that order.
 */
private fun rows(space: SpaceSummary, depth: Int): List<SpaceRow> =
    listOf(SpaceRow(space, depth)) + space.children.flatMap { rows(it, depth + 1) }

@Composable
private fun SpaceListRow(row: SpaceRow, selected: Boolean, onOpenSpace: (String) -> Unit) {
    val space = row.space
    // The selected row is marked only by its container color; all other rows use the ListItem
    // defaults.
    val colors = if (selected) {
        ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
    } else {
        ListItemDefaults.colors()
    }
    ListItem(
        modifier = Modifier.clickable { onOpenSpace(space.id) },
        headlineContent = {
            Text(text = space.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        supportingContent = space.git?.let { git ->
            {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    git.branch?.let {
                        // The branch name takes the leftover width and ellipsizes, so the pull
                        // request pill beside it always keeps its full size.
                        Text(text = it, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    }
                    git.pullRequest?.let {
                        PullRequestPill(it.number, it.state, it.isDraft)
                    }
                }
            }
        },
        leadingContent = {
            Icon(
                imageVector = row.space.glyph(),
                contentDescription = null,
                modifier = Modifier.padding(start = (20 * row.depth).dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        },
        trailingContent = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Agent counts come first, so a row with open tabs shows its tab count to their
                // right.
                AgentCountsRow(space.agents)
                // Open-tab count, hidden at 0.
                if (space.tabCount > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                        // The icon carries the spoken label from countLabel, because the bare
                        // number next to it has no description of its own.
                        Icon(
                            Icons.Outlined.Tab,
                            contentDescription = countLabel(space.tabCount, "tab"),
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            text = space.tabCount.toString(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        },
        colors = colors,
    )
}

/** `#123` pull request pill colored by state; drafts use the outline color. */
@Composable
private fun PullRequestPill(number: Int, state: String, isDraft: Boolean) {
    // Draft is checked first, so a draft uses the outline color whatever its state. State matches
    // only the exact lowercase strings, and any other value, including unknown ones, gets the last
    // color.
    val color = when {
        isDraft -> MaterialTheme.colorScheme.outline
        state == "merged" -> Color(0xFF8957E5)
        state == "closed" -> MaterialTheme.colorScheme.error
        else -> Color(0xFF2DA44E)
    }
    // The background reuses the text color at 14% alpha, and a corner size of 50 percent rounds
    // both ends fully into a pill.
    Text(
        text = "#$number",
        color = color,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(50))
            .padding(horizontal = 6.dp, vertical = 1.dp),
    )
}

/**
 * As an expression, this when must cover every SpaceKind, so adding a kind forces a new branch
 * here. A folder with git info gets a different icon from a plain folder.
 */
private fun SpaceSummary.glyph(): ImageVector = when (kind) {
    SpaceKind.brain -> Icons.Filled.Psychology
    SpaceKind.worktree -> Icons.Outlined.AccountTree
    SpaceKind.folder -> if (git == null) Icons.Outlined.Folder else Icons.Outlined.Inventory2
}

/**
 * Only the message and the action are parameters, so callers pass model state in. A non-null
 * onPairAgain replaces the retry button entirely rather than sitting next to it.
 */
@Composable
fun ErrorBanner(
    message: String,
    isLoading: Boolean,
    onPairAgain: (() -> Unit)? = null,
    onRetry: () -> Unit,
) {
    // The warning tint comes from the theme's activity colors via a CompositionLocal, so it
    // follows whatever LocalActivityColors supplies at this point in the tree.
    val blocked = LocalActivityColors.current.blocked
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.WarningAmber, contentDescription = null, tint = blocked)
            // Weight gives the message all width left after the icon and button, and it is clipped
            // to two lines so a long error cannot grow the banner.
            Text(
                text = message,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp),
            )
            if (onPairAgain != null) {
                TextButton(onClick = onPairAgain) { Text("Pair again") }
            } else {
                // Retry is disabled while a load runs, matching the full-screen Refresh button.
                TextButton(enabled = !isLoading, onClick = onRetry) { Text("Retry") }
            }
        }
    }
}

/** The header over the workspace's Documents row, which heads every listing. */
@Composable
private fun BrainHeader() {
    SectionHeader("Workspace")
}

/** Pull to refresh: the indicator shows while the model refreshes. */
private suspend fun refreshSpaces(model: AppModel, setRefreshing: (Boolean) -> Unit) {
    setRefreshing(true)
    try {
        model.refresh()
    } finally {
        setRefreshing(false)
    }
}
