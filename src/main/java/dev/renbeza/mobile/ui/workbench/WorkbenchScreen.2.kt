/*
 * Handles the tab actions and top bar for one space's workbench. Closing and renaming tabs go
 * through the model's API on the caller's coroutine scope, and the results are written into the
 * shared tabs state that the composables read. Any failure other than cancellation goes to the
 * snackbar through showError. The top bar hands its state holders and callbacks on to
 * workbenchTrailingActions.
 */
package dev.renbeza.mobile.ui.workbench

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow

import dev.renbeza.core.TabSummary
import dev.renbeza.mobile.AppModel
import dev.renbeza.mobile.ui.components.AdaptiveTopAppBar

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Removes a tab on the server, drops it from the local list, then reloads the workbench for the
 * space.
 */
private fun closeTab(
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
            loadWorkbench(model, spaceId, tabs, loadError)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope still ends the coroutine instead of being
            // reported by the generic handler below.
            throw e
        } catch (e: Exception) {
            showError(scope, snackbar, e)
        }
    }
}

private fun renameTab(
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
    onOpenTerminal: (tabId: String, spaceId: String) -> Unit,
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
