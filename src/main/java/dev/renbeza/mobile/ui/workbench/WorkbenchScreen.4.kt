/*
 * Shows the tabs of one space as a pull-to-refresh list, with a floating control that creates a
 * new workbench terminal tab. Remembered state holds the loaded list, a load error and a creating
 * flag. loadTabs fills either the list or the error, and the list picks its error, loading, empty
 * or row view from those two values. Loading runs when the screen first shows or spaceId changes,
 * on pull and on Retry. create works on the remembered scope, opens the new terminal through
 * onOpenTerminal, then reloads the list.
 */
package dev.renbeza.mobile.ui.workbench

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tab
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FabPosition
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import dev.renbeza.core.TabSummary
import dev.renbeza.mobile.AppModel
import dev.renbeza.mobile.ui.components.ContentUnavailable
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkbenchScreen(
    spaceId: String,
    model: AppModel,
    onOpenTerminal: (tabId: String, terminalId: String) -> Unit,
) {
    // Null means not loaded yet or failed to load, while an empty list means loaded with no tabs.
    var tabs by remember { mutableStateOf<List<TabSummary>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var isCreating by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<TabSummary?>(null) }
    var closing by remember { mutableStateOf<TabSummary?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Adding !isCreating turns a second tap into a no-op while a create request is still running.
    val canCreate = model.compose.canCreate && !isCreating
    val config = LocalConfiguration.current
    // Compact means shorter than 600dp or in landscape. An 800x400 window counts as compact, which
    // moves the button to the end and cuts the list's extra bottom padding from 160dp to 16dp.
    val compactHeight = config.screenHeightDp < 600 || config.screenWidthDp > config.screenHeightDp

    suspend fun loadTabs() {
        // Clearing the error first lets a screen whose tabs are null show the loading item during
        // a retry.
        loadError = null
        val loaded = model.loadTabs(spaceId)
        // On failure tabs goes back to null, because the error view only shows when no list is
        // present.
        if (loaded != null) tabs = loaded else { tabs = null; loadError = "Couldn't reach this space." }
    }
    // Creates a workbench tab in the background; callers check canCreate first.
    fun create(force: Boolean) {
        isCreating = true
        scope.launch {
            when (val created = model.createWorkbenchTab(spaceId, force = force)) {
                is CreateWorkbenchOutcome.Success -> {
                    // A failed reload leaves the old list in place, since let runs only on a
                    // non-null result. showSnackbar suspends until the message is dismissed, so it
                    // runs in its own launch and isCreating can reset at once.
                    model.compose.closePlus(); onOpenTerminal(created.tabId, created.terminalId); model.loadTabs(spaceId)?.let { tabs = it }; scope.launch { snackbar.showSnackbar("New terminal tab created and set as default.") }
                }
                // Both non-success outcomes show the same retry message.
                CreateWorkbenchOutcome.NoDefault, CreateWorkbenchOutcome.Failure -> scope.launch { snackbar.showSnackbar("Couldn't create the terminal. Try again.") }
            }
            isCreating = false
        }
    }
    LaunchedEffect(spaceId) {
        // Clearing tabs shows the loading item rather than the previous space's tabs while the new
        // space loads.
        tabs = null; refreshing = true
        loadTabs(); refreshing = false
    }

    Scaffold(floatingActionButton = {
        TerminalLaunchControl(model.compose, canCreate, { if (canCreate) create(false) }, { if (canCreate) create(true) }, current = null)
    }, floatingActionButtonPosition = if (compactHeight) FabPosition.End else FabPosition.Center, snackbarHost = { SnackbarHost(snackbar) }) { inner ->
        PullToRefreshBox(refreshing, { scope.launch { refreshing = true; loadTabs(); refreshing = false } }, Modifier.fillMaxSize().padding(top = inner.calculateTopPadding())) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = inner.calculateBottomPadding() + if (compactHeight) 16.dp else 160.dp)) {
                val current = tabs
                val error = loadError
                when {
                    current == null && error != null -> item(key = "error") {
                        ContentUnavailable(
                            icon = Icons.Outlined.WifiOff, title = "Couldn't load tabs", body = error,
                        ) {
                            // Retry does not set refreshing, so the pull indicator stays idle and
                            // the loading item shows instead.
                            Button({ scope.launch { loadTabs() } }) { Text("Retry") }
                        }
                    }
                    current == null -> item(key = "loading") {
                        ContentUnavailable(
                            icon = Icons.Outlined.Tab, title = "Loading tabs…", body = null,
                        )
                    }
                    current.isEmpty() -> item(key = "empty") {
                        ContentUnavailable(
                            icon = Icons.Outlined.Tab, title = "No tabs", body = "Start an agent or open a terminal in this space.",
                        ) {
                            // Here the guard is the enabled flag rather than an if around create.
                            Button(enabled = canCreate, onClick = { create(false) }) {
                                if (isCreating) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                                else Text("Create a workbench tab")
                            }
                        }
                    }
                    else -> items(current, key = { it.id }) { tab ->
                        TabRow(tab, onTab = { onOpenTerminal(tab.id, tab.terminalId ?: return@TabRow) }, onRename = { renaming = it }, onClose = { closing = it })
                    }
                }
            }
        }
    }
}
