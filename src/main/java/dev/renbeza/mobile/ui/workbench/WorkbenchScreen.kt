/*
 * Loads and creates tabs for the workbench, writing results into Compose state that the screen
 * reads. Both functions rethrow coroutine cancellation. load records failures in state, while
 * create appends the opened tab, navigates to it and reports failures in a snackbar.
 */
package dev.renbeza.mobile.ui.workbench

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import dev.renbeza.core.TabSummary
import dev.renbeza.mobile.AppModel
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
private fun create(
    model: AppModel,
    scope: CoroutineScope,
    isCreating: MutableState<Boolean>,
    spaceId: String,
    onOpenTerminal: (String, String) -> Unit,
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
