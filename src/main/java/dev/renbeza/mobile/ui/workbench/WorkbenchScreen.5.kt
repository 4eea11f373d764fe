/*
 * Shows the tabs of one space and lets the user create, rename and close them, keeping a local
 * copy of the list in Compose state. The list is fetched when the screen starts and again whenever
 * spaceId changes. After that, each create, close or rename edits the local list only once its
 * model call has succeeded, so no refetch follows a mutation. Failed mutations leave the list
 * unchanged and show the error text in a snackbar. The close and rename dialogs are driven by
 * nullable state that holds the tab they target.
 */
package dev.renbeza.mobile.ui.workbench

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import dev.renbeza.core.TabSummary
import dev.renbeza.mobile.AppModel
import kotlinx.coroutines.launch

@Composable
fun WorkbenchScreen(
    model: AppModel,
    spaceId: String,
    onOpenTerminal: (agentId: String, sessionId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()

    // Replaced as a whole only by reload; create appends to it, close filters it and rename maps
    // over it, each in place.
    var tabs by remember { mutableStateOf<List<TabSummary>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Tab whose close is awaiting confirmation; null = no dialog.
    var closing by remember { mutableStateOf<TabSummary?>(null) }
    // Tab being renamed; null = no dialog.
    var renaming by remember { mutableStateOf<TabSummary?>(null) }
    // True while a create is in flight.
    var isCreating by remember { mutableStateOf(false) }

    val snackbar = remember { SnackbarHostState() }
    // Both create buttons stay disabled until a load has succeeded, and they disable again after a
    // load fails.
    val canCreate = !loading && loadError == null

    // Clearing loadError here means a successful reload also hides any earlier error.
    fun adopt(s: List<TabSummary>) {
        tabs = s
        loading = false
        loadError = null
    }

    // On failure the current tabs are kept and only the error fields change; an exception with no
    // message becomes "failed to load".
    suspend fun reload() {
        loadError = null
        runCatching { model.listTabs(spaceId) }
            .onSuccess { adopt(it) }
            .onFailure { loadError = it.message ?: "failed to load"; loading = false }
    }

    // The new tab is appended at the end of the list. If the returned tab carries a sessionId, the
    // screen navigates to it at once. The finally block resets isCreating whether the call
    // succeeds or throws.
    fun create(asTerminal: Boolean) {
        isCreating = true
        scope.launch {
            try {
                val tab = model.createTab(spaceId, asTerminal)
                tabs = tabs + tab
                tab.sessionId?.let { onOpenTerminal(tab.agentId, it) }
            } catch (e: Exception) {
                snackbar.showSnackbar(e.message ?: "Create failed")
            } finally {
                isCreating = false
            }
        }
    }

    // The tab is removed by id only after the model call succeeds, so a failed close leaves it
    // visible.
    fun close(tab: TabSummary) {
        scope.launch {
            runCatching { model.closeTab(spaceId, tab.id) }
                .onSuccess { tabs = tabs.filterNot { it.id == tab.id } }
                .onFailure { snackbar.showSnackbar(it.message ?: "Close failed") }
        }
    }

    // The returned summary replaces the entry with the same id and keeps its position; for
    // example, renaming B in [A, B, C] gives [A, B', C].
    fun rename(tab: TabSummary, name: String) {
        scope.launch {
            runCatching { model.renameTab(tab.id, name) }
                .onSuccess { renamed -> tabs = tabs.map { if (it.id == tab.id) renamed else it } }
                .onFailure { snackbar.showSnackbar(it.message ?: "Rename failed") }
        }
    }

    // Re-fetch on first composition and when the space changes. Cancelling on
    // spaceId change avoids a stale load applying.
    LaunchedEffect(spaceId) { reload() }

    Column(modifier.fillMaxSize().padding(16.dp)) {
        // take(8) shows at most the first eight characters, and a shorter id is shown whole.
        Text("Space ${spaceId.take(8)}", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // Archived tabs render but cannot be tapped, renamed or closed, because all three controls
        // check tab.archived.
        tabs.forEach { tab ->
            Text(
                "${tabKindIcon(tab.kind)} ${tab.title}  (${tab.role})",
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !tab.archived) {
                        // A console tab opens its session; other kinds don't yet navigate.
                        tab.sessionId?.let { onOpenTerminal(tab.agentId, it) }
                    }
                    .padding(vertical = 8.dp),
            )
            Row {
                TextButton(onClick = { renaming = tab }, enabled = !tab.archived) {
                    Text("Rename")
                }
                TextButton(onClick = { closing = tab }, enabled = !tab.archived) {
                    Text("Close")
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.padding(top = 8.dp),
        ) {
            Button(
                onClick = { create(asTerminal = true) },
                enabled = canCreate,
            ) {
                Icon(Icons.Filled.Chat, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text("Chat")
            }
            FilledTonalButton(
                onClick = { create(asTerminal = false) },
                enabled = canCreate,
            ) {
                Icon(Icons.Filled.Terminal, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text("Console")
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
                    close(tab)
                }) { Text("Close") }
            },
            dismissButton = { TextButton(onClick = { closing = null }) { Text("Cancel") } },
            title = { Text("Close tab?") },
            text = { Text(tab.title) },
        )
    }

    // Same pattern as the close dialog: state is cleared first, then rename runs with the captured
    // tab and the entered name.
    renaming?.let { tab ->
        RenameDialog(
            initial = tab.title,
            onDismiss = { renaming = null },
            onRename = { name ->
                renaming = null
                rename(tab, name)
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
    // Keyed on Unit, this runs once after the first composition, after the focusRequester modifier
    // has been attached, so the field gets focus when the dialog opens.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // The keyboard Done action and the Rename button both pass the current text unchanged to
    // onRename.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Filled.Edit, contentDescription = null) },
        title = { Text("Rename tab") },
        text = {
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
