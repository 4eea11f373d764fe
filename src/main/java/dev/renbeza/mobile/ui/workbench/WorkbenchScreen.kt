/*
 * One space's workbench. The screen lists the space's tabs as cards, each with its pane rows, in a
 * pull-to-refresh list with its loading, error and empty states. Tabs are created from the
 * app-bar menu or the floating buttons, which open the new tab's terminal; rename and close go
 * through dialogs. load fills the list or records the error; create, closeTab and renameTab run on
 * the screen's coroutine scope, write their results into the shared tabs state and report
 * failures in the snackbar. Every call rethrows coroutine cancellation.
 */
package dev.renbeza.mobile.ui.workbench

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Tab
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FabPosition
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.renbeza.core.PaneSummary
import dev.renbeza.core.TabSummary
import dev.renbeza.mobile.AppModel
import dev.renbeza.mobile.ui.components.ActivityBadge
import dev.renbeza.mobile.ui.components.AdaptiveTopAppBar
import dev.renbeza.mobile.ui.components.ContentUnavailable
import dev.renbeza.mobile.ui.components.countLabel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pulls the space's open tabs into [tabs]. The list is only replaced when it changed.
 * A failure lands in [loadError], not in the snackbar.
 */
internal suspend fun load(
    model: AppModel,
    spaceId: String,
    tabs: MutableState<List<TabSummary>?>,
    loadError: MutableState<String?>,
) {
    // With no api, the state is left untouched, so an earlier list or error stays shown.
    val api = model.api ?: return
    try {
        val loaded = api.tabs(spaceId)
        if (loaded != tabs.value) tabs.value = loaded
        // A successful load clears any earlier error.
        loadError.value = null
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the calling coroutine is not shown as a load error.
        throw e
    } catch (e: Exception) {
        loadError.value = AppModel.describe(e)
    }
}

/** Shows a failure once, in the snackbar. */
private fun showError(scope: CoroutineScope, snackbar: SnackbarHostState, e: Exception) {
    // Launched separately because showSnackbar suspends until the snackbar is dismissed.
    scope.launch { snackbar.showSnackbar(AppModel.describe(e)) }
}

/**
 * Opens a tab and hands straight to the terminal route. [agent] chooses the kind.
 * A second call while one is in flight does nothing. [isCreating] is set before the
 * coroutine launches.
 */
internal fun create(
    model: AppModel,
    scope: CoroutineScope,
    isCreating: MutableState<Boolean>,
    spaceId: String,
    onOpenTerminal: (String, String?) -> Unit,
    tabs: MutableState<List<TabSummary>?>,
    snackbar: SnackbarHostState,
    agent: Boolean,
) {
    val api = model.api ?: return
    if (isCreating.value) return
    isCreating.value = true
    scope.launch {
        try {
            val opened = api.openTab(spaceId, agent)
            // A null list, meaning not yet loaded, counts as empty, so the new tab becomes its
            // only entry.
            tabs.value = (tabs.value ?: emptyList()) + opened
            onOpenTerminal(opened.id, defaultPane(opened))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            showError(scope, snackbar, e)
        } finally {
            // Cleared after success, failure or cancellation, so a later call can create again.
            isCreating.value = false
        }
    }
}

/**
 * Removes a tab on the server, drops it from the local list, then reloads the workbench for the
 * space.
 */
internal fun closeTab(
    model: AppModel,
    scope: CoroutineScope,
    tabs: MutableState<List<TabSummary>?>,
    spaceId: String,
    loadError: MutableState<String?>,
    snackbar: SnackbarHostState,
    tab: TabSummary,
) {
    // With no API available, the call returns without doing anything and without any feedback.
    val api = model.api ?: return
    scope.launch {
        try {
            api.closeTab(tab.id)
            // The tab is dropped locally only after the server call succeeds, so a failed close
            // leaves the list unchanged. A null list stays null.
            tabs.value = tabs.value?.filterNot { it.id == tab.id }
            load(model, spaceId, tabs, loadError)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope still ends the coroutine instead of being
            // reported by the generic handler below.
            throw e
        } catch (e: Exception) {
            showError(scope, snackbar, e)
        }
    }
}

internal fun renameTab(
    model: AppModel,
    scope: CoroutineScope,
    tabs: MutableState<List<TabSummary>?>,
    snackbar: SnackbarHostState,
    tab: TabSummary,
    name: String,
) {
    val api = model.api ?: return
    scope.launch {
        try {
            // The name is trimmed before sending, so "  Logs " is stored as "Logs".
            val renamed = api.renameTab(tab.id, name.trim())
            // The entry is replaced by the id the server returned. If no entry has that id, the
            // list stays as it was.
            tabs.value = tabs.value?.map { if (it.id == renamed.id) renamed else it }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            showError(scope, snackbar, e)
        }
    }
}

/**
 * Top bar for one space's tabs: the space name as the title, an optional back
 * button, and the tab actions on the trailing edge.
 */
@Composable
fun workbenchTopBar(
    scrollBehavior: TopAppBarScrollBehavior,
    model: AppModel,
    spaceId: String,
    onBack: (() -> Unit)?,
    canCreate: Boolean,
    newMenu: MutableState<Boolean>,
    scope: CoroutineScope,
    tabs: MutableState<List<TabSummary>?>,
    onOpenTerminal: (tabId: String, paneId: String?) -> Unit,
    isCreating: MutableState<Boolean>,
    snackbar: SnackbarHostState,
) {
    // The title reads the space from the model on each composition and falls back to fallbackTitle
    // while the space is unknown.
    AdaptiveTopAppBar(
        title = {
            val space = model.space(spaceId)
            Text(
                text = space?.name ?: fallbackTitle(spaceId),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        },
        scrollBehavior = scrollBehavior,
        navigationIcon = {
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            }
        },
        actions = {
            workbenchTrailingActions(canCreate, newMenu, model, scope, spaceId, tabs, onOpenTerminal, isCreating, snackbar)
        },
    )
}

/**
 * Top app bar action: the new-tab button and its menu offering a
 * default-layout tab or a plain terminal tab.
 */
@Composable
fun RowScope.workbenchTrailingActions(
    canCreate: Boolean,
    newMenuState: MutableState<Boolean>,
    model: AppModel,
    scope: CoroutineScope,
    spaceId: String,
    tabsState: MutableState<List<TabSummary>?>,
    onOpenTerminal: (String, String?) -> Unit,
    isCreatingState: MutableState<Boolean>,
    snackbar: SnackbarHostState,
) {
    // The Box gives the DropdownMenu the icon button as its anchor, so the menu opens at the
    // button rather than at the app bar's edge.
    Box {
        // While canCreate is false the button is disabled, so the menu cannot be opened and
        // neither creation path is reachable from the app bar.
        IconButton(
            onClick = { newMenuState.value = true },
            enabled = canCreate,
        ) {
            Icon(Icons.Outlined.Add, contentDescription = "New")
        }
        // Whether the menu is open comes only from newMenuState. Tapping outside the menu writes
        // false to the same state.
        DropdownMenu(
            expanded = newMenuState.value,
            onDismissRequest = { newMenuState.value = false },
        ) {
            // The menu is closed before creation starts, so it is already dismissed while the
            // create call runs. Both items pass the same arguments and differ only in the final
            // flag.
            DropdownMenuItem(
                text = { Text("New default tab") },
                leadingIcon = { Icon(Icons.Outlined.Layers, contentDescription = null) },
                onClick = {
                    newMenuState.value = false
                    create(
                        model, scope, isCreatingState, spaceId, onOpenTerminal, tabsState, snackbar,
                        true,
                    )
                },
            )
            DropdownMenuItem(
                text = { Text("New terminal tab") },
                leadingIcon = { Icon(Icons.Outlined.Close, contentDescription = null) },
                onClick = {
                    newMenuState.value = false
                    create(
                        model, scope, isCreatingState, spaceId, onOpenTerminal, tabsState, snackbar,
                        false,
                    )
                },
            )
        }
    }
}

@Composable
fun workbenchFloatingButtons(
    compactHeight: Boolean,
    tabsState: MutableState<List<TabSummary>?>,
    canCreate: Boolean,
    model: AppModel,
    scope: CoroutineScope,
    spaceId: String,
    onOpenTerminal: (String, String?) -> Unit,
    scrollBehavior: TopAppBarScrollBehavior,
    isCreatingState: MutableState<Boolean>,
    snackbar: SnackbarHostState,
) {
    // The floating create buttons show only when there are tabs and the
    // screen isn't compact-height; the extended one collapses as the
    // top bar scrolls away.
    val tabs = tabsState.value
    // A null tab list counts as empty here, just like an empty list, so the buttons stay hidden
    // until at least one tab exists.
    if (!tabs.isNullOrEmpty() && !compactHeight) {
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Unlike the app-bar button, neither floating button is disabled. canCreate is handed
            // to the click handlers instead, together with the state they need to create a tab.
            SmallFloatingActionButton(
                onClick = {
                    if (canCreate) create(
                        model, scope, isCreatingState, spaceId, onOpenTerminal, tabsState, snackbar,
                        true,
                    )
                },
            ) {
                Icon(Icons.Outlined.Layers, contentDescription = "New default tab")
            }
            // The label shows while the top bar is less than half collapsed. For example, a
            // collapsedFraction of 0.3 keeps "New terminal" visible, while 0.6 shrinks the button
            // to its icon alone.
            ExtendedFloatingActionButton(
                expanded = scrollBehavior.state.collapsedFraction < 0.5f,
                icon = { Icon(Icons.Outlined.Close, contentDescription = null) },
                text = { Text("New terminal") },
                onClick = {
                    if (canCreate) create(
                        model, scope, isCreatingState, spaceId, onOpenTerminal, tabsState, snackbar,
                        false,
                    )
                },
            )
        }
    }
}

/**
 * The tabs of one space: a pull-to-refresh list with its loading, error and empty states, the
 * new-tab menu and floating buttons, and the close and rename dialogs. [onBack] is null when the
 * workbench shows inline beside the spaces list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkbenchScreen(
    model: AppModel,
    spaceId: String,
    onBack: (() -> Unit)?,
    onOpenTerminal: (tabId: String, paneId: String?) -> Unit,
) {
    // Null means not loaded yet or failed to load, while an empty list means loaded with no tabs.
    val tabsState = remember { mutableStateOf<List<TabSummary>?>(null) }
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    val isCreatingState = remember { mutableStateOf(false) }
    val newMenu = remember { mutableStateOf(false) }
    // Tab whose close is awaiting confirmation; null = no dialog.
    var closing by remember { mutableStateOf<TabSummary?>(null) }
    // Tab being renamed; null = no dialog.
    var renaming by remember { mutableStateOf<TabSummary?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // Adding !isCreating turns a second tap into a no-op while a create request is still running.
    val canCreate = model.api != null && !isCreatingState.value
    val config = LocalConfiguration.current
    // Compact means shorter than 600dp or in landscape. An 800x400 window counts as compact, which
    // moves the button to the end and cuts the list's extra bottom padding from 160dp to 16dp.
    val compactHeight = config.screenHeightDp < 600 || config.screenWidthDp > config.screenHeightDp

    LaunchedEffect(spaceId) {
        // Clearing tabs shows the loading item rather than the previous space's tabs while the new
        // space loads.
        tabsState.value = null; refreshing = true
        load(model, spaceId, tabsState, loadErrorState); refreshing = false
    }

    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            workbenchTopBar(scrollBehavior, model, spaceId, onBack, canCreate, newMenu, scope, tabsState, onOpenTerminal, isCreatingState, snackbar)
        },
        floatingActionButton = {
            workbenchFloatingButtons(compactHeight, tabsState, canCreate, model, scope, spaceId, onOpenTerminal, scrollBehavior, isCreatingState, snackbar)
        },
        floatingActionButtonPosition = if (compactHeight) FabPosition.End else FabPosition.Center,
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        PullToRefreshBox(refreshing, { scope.launch { refreshing = true; load(model, spaceId, tabsState, loadErrorState); refreshing = false } }, Modifier.fillMaxSize().padding(top = inner.calculateTopPadding())) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = inner.calculateBottomPadding() + if (compactHeight) 16.dp else 160.dp)) {
                val current = tabsState.value
                val error = loadErrorState.value
                when {
                    current == null && error != null -> item(key = "error") {
                        ContentUnavailable(
                            icon = Icons.Outlined.WifiOff, title = "Couldn't load tabs", description = error,
                        ) {
                            // Retry does not set refreshing, so the pull indicator stays idle and
                            // the loading item shows instead.
                            Button({ scope.launch { loadErrorState.value = null; load(model, spaceId, tabsState, loadErrorState) } }) { Text("Retry") }
                        }
                    }
                    current == null -> item(key = "loading") {
                        ContentUnavailable(
                            icon = Icons.Outlined.Tab, title = "Loading tabs…", description = null,
                        )
                    }
                    current.isEmpty() -> item(key = "empty") {
                        ContentUnavailable(
                            icon = Icons.Outlined.Tab, title = "No tabs", description = "Start an agent or open a terminal in this space.",
                        ) {
                            // Here the guard is the enabled flag rather than an if around create.
                            Button(enabled = canCreate, onClick = { create(model, scope, isCreatingState, spaceId, onOpenTerminal, tabsState, snackbar, true) }) {
                                if (isCreatingState.value) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                                else Text("Create a workbench tab")
                            }
                        }
                    }
                    else -> items(current, key = { it.id }) { tab ->
                        TabCard(tab, onOpen = { paneId -> onOpenTerminal(tab.id, paneId) }, onRename = { renaming = tab }, onClose = { closing = tab })
                    }
                }
            }
        }
    }

    // The confirm button clears closing before it launches close, so the dialog leaves on the same
    // click; the captured tab keeps its target.
    closing?.let { tab ->
        AlertDialog(
            onDismissRequest = { closing = null },
            confirmButton = {
                TextButton(onClick = {
                    closing = null
                    closeTab(model, scope, tabsState, spaceId, loadErrorState, snackbar, tab)
                }) { Text("Close") }
            },
            dismissButton = { TextButton(onClick = { closing = null }) { Text("Cancel") } },
            title = { Text("Close tab?") },
            text = { Text(tab.label) },
        )
    }

    // Same pattern as the close dialog: state is cleared first, then rename runs with the captured
    // tab and the entered name.
    renaming?.let { tab ->
        RenameDialog(
            initial = tab.name ?: tab.label,
            onDismiss = { renaming = null },
            onRename = { name ->
                renaming = null
                renameTab(model, scope, tabsState, snackbar, tab, name)
            },
        )
    }
}

/**
 * An edit dialog seeded with the current title, reporting the typed name through onRename and a
 * cancel through onDismiss.
 */
@Composable
private fun RenameDialog(
    initial: String,
    onDismiss: () -> Unit,
    onRename: (String) -> Unit,
) {
    // The text is seeded only when the dialog enters composition. The caller removes the dialog by
    // nulling renaming, so every reopening starts from that tab's current title.
    var text by remember { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }
    // The keyboard Done action and the Rename button both pass the current text unchanged to
    // onRename.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Filled.Edit, contentDescription = null) },
        title = { Text("Rename tab") },
        text = {
            // Keyed on Unit inside the dialog's own composition, this runs once after the field's
            // focusRequester modifier has been attached, so the field gets focus when it opens.
            LaunchedEffect(Unit) { focus.requestFocus() }
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("Name") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onRename(text) }),
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
            )
        },
        confirmButton = { TextButton(onClick = { onRename(text) }) { Text("Rename") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

// Draws one tab's row with its label, pane count, number badge, activity, actions menu and panes.
@Composable
@OptIn(ExperimentalFoundationApi::class)
internal fun TabCard(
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
                        onClick = { onOpen(defaultPane(tab)) },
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
                    leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                    text = { Text("Rename") },
                    onClick = {
                        menuOpen = false
                        onRename()
                    },
                )
                DropdownMenuItem(
                    leadingIcon = { Icon(Icons.Default.Close, contentDescription = null) },
                    text = { Text("Close tab") },
                    onClick = {
                        menuOpen = false
                        onClose()
                    },
                )
            }
        }
        // Only tabs with more than one pane list their panes.
        if (tab.panes.size > 1) {
            // Pane rows pass their own pane id to onOpen; the tab row passes its default pane.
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

/** The pane a tab opens at: its first agent pane, else its first pane; a tab without panes opens by its id. */
internal fun defaultPane(tab: TabSummary): String =
    (tab.panes.firstOrNull { it.isAgent } ?: tab.panes.firstOrNull())?.id ?: tab.id

/** The title while the space is not in the model's listing yet. */
internal fun fallbackTitle(spaceId: String): String =
    if (spaceId == "brain" || spaceId.startsWith("brain:")) "Documents" else "Space"
