/*
 * Polls one tab's target every four seconds and publishes the result into Compose state. On each
 * pass it keeps the selected pane valid, drops terminals for panes the server closed, then syncs
 * the rest.
 */
package dev.renbeza.mobile.terminal

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import dev.renbeza.core.ApiClient
import dev.renbeza.core.TabTarget
import dev.renbeza.core.TerminalTarget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Loops until the calling coroutine is cancelled. Other exceptions are shown through loadError,
 * and polling continues.
 */
internal suspend fun pollTerminalTab(
    api: ApiClient,
    tabId: String,
    initialPaneId: String?,
    terminals: SnapshotStateMap<String, RemoteTerminal>,
    target: MutableState<TabTarget?>,
    loadError: MutableState<String?>,
    selectedPaneId: MutableState<String?>,
    context: Context,
) {
    while (true) {
        try {
            val fresh = api.target(tabId)
            target.value = fresh
            loadError.value = null

            // The pane set can change on the server: when the selected pane is gone, pick the
            // initial pane if it still exists, otherwise the target's pane.
            val paneIds = fresh.tab.panes.map { it.id }.toSet()
            // Example: if the selected pane "p3" is gone and the initial pane "p1" still exists,
            // "p1" is chosen. If "p1" is also gone, the target's paneId is used.
            if (selectedPaneId.value == null || selectedPaneId.value !in paneIds) {
                val resolved = if (initialPaneId != null) {
                    if (initialPaneId in paneIds) initialPaneId else fresh.paneId
                } else {
                    fresh.paneId
                }
                selectedPaneId.value = resolved
            }

            // panes closed on the server: disconnect those terminals too.
            terminals.keys.toList().forEach { id ->
                if (id !in paneIds) terminals.remove(id)?.stop()
            }

            syncTerminals(terminals, api, context, target, selectedPaneId)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            loadError.value = cause.message ?: "Couldn't load this tab."
        }
        // The delay also runs after a failure, so errors are retried at the same four-second pace.
        delay(4_000)
    }
}

/** Gives the selected pane a terminal once the tab's target names it; it connects when shown. */
internal fun syncTerminals(
    terminals: SnapshotStateMap<String, RemoteTerminal>,
    api: ApiClient,
    context: Context,
    target: MutableState<TabTarget?>,
    selectedPaneId: MutableState<String?>,
) {
    val paneId = selectedPaneId.value ?: return
    if (paneId in terminals) return
    val pane = target.value?.tab?.panes?.firstOrNull { it.id == paneId } ?: return
    terminals[paneId] = RemoteTerminal(api.link, TerminalTarget.of(pane), Handler(context.mainLooper))
}
