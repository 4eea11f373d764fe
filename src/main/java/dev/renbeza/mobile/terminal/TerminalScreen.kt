/*
 * Declares the fixed labels and icons for a terminal screen's top bar, menu items and retry
 * actions as top-level composable lambdas. Each is a single top-level value, so passing one into a
 * slot hands over the same reference on every recomposition instead of a new lambda. Lambdas typed
 * RowScope.() -> Unit fit button content slots, while the plain ones fit icon, text and
 * leading-icon slots.
 */
package dev.renbeza.mobile.terminal

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.TextDecrease
import androidx.compose.material.icons.filled.TextIncrease
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.renbeza.core.ApiClient
import dev.renbeza.core.TabTarget
import dev.renbeza.core.TerminalConnection
import dev.renbeza.mobile.AppModel
import dev.renbeza.mobile.notifications.BlockedAgentNotifications

/**
 * The AutoMirrored icon flips in right-to-left layouts, and its content description is what
 * accessibility services announce.
 */
private val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}

private val reconnectButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Reconnect")
}

private val switchPaneIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ViewColumn, contentDescription = "Switch pane")
}

/**
 * Shows a checkmark character as plain text rather than an Icon, so it carries no separate content
 * description.
 */
private val checkmarkLabel: @Composable () -> Unit = {
    Text("✓")
}

private val moreIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, contentDescription = "More")
}

/**
 * Each text label below is paired with an icon whose content description is null, so accessibility
 * services skip the icon and read only the label.
 */
private val pasteLabel: @Composable () -> Unit = {
    Text("Paste")
}

private val pasteIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ContentPaste, contentDescription = null)
}

private val smallerTextLabel: @Composable () -> Unit = {
    Text("Smaller text")
}

private val smallerTextIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.TextDecrease, contentDescription = null)
}

private val largerTextLabel: @Composable () -> Unit = {
    Text("Larger text")
}

private val largerTextIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.TextIncrease, contentDescription = null)
}

private val composerLabel: @Composable () -> Unit = {
    Text("Composer")
}

private val composerIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = null)
}

private val reconnectMenuLabel: @Composable () -> Unit = {
    Text("Reconnect")
}

private val reconnectMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Refresh, contentDescription = null)
}

private val tryAgainButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Try again")
}

/**
 * A tab's terminal, at [paneId] or the tab's own pane: the surface, the key bar and, for agent
 * panes, the composer. The top bar goes back, switches pane, and offers paste, text size, the
 * composer and reconnect. While it shows, its tab is the one notifications leave alone; leaving it
 * stops every terminal it opened.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TerminalScreen(api: ApiClient, tabId: String, paneId: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(AppModel.PREFS, Context.MODE_PRIVATE) }
    val terminals = remember { mutableStateMapOf<String, RemoteTerminal>() }
    val target = remember { mutableStateOf<TabTarget?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val selectedPaneId = remember { mutableStateOf(paneId) }
    val fontSize = remember { mutableFloatStateOf(prefs.getFloat(AppModel.FONT_SIZE_KEY, 13f)) }
    val onFontSizeChange = remember { FontSizeChange(prefs, fontSize) }
    // Null follows Settings' agent composer default; the menu item sets it either way.
    var composerOpen by remember { mutableStateOf<Boolean?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    var paneMenuOpen by remember { mutableStateOf(false) }
    var attempt by remember { mutableIntStateOf(0) }
    val keyboard = LocalSoftwareKeyboardController.current

    LaunchedEffect(tabId, attempt) {
        pollTerminalTab(api, tabId, paneId, terminals, target, loadError, selectedPaneId, context)
    }
    LaunchedEffect(selectedPaneId.value) { syncTerminals(terminals, api, context, target, selectedPaneId) }
    DisposableEffect(tabId) {
        BlockedAgentNotifications.onScreenTab = tabId
        ClearOnScreenTab(tabId)
    }
    DisposableEffect(Unit) { StopAllTerminals(terminals) }

    val panes = target.value?.tab?.panes.orEmpty()
    val pane = panes.firstOrNull { it.id == selectedPaneId.value }
    val terminal = selectedPaneId.value?.let { terminals[it] }
    val isAgent = pane?.isAgent == true
    val showsComposer = isAgent && (composerOpen ?: prefs.getBoolean(AppModel.COMPOSER_KEY, true))

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(pane?.title ?: pane?.name ?: target.value?.tab?.label ?: "Terminal", maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                actions = {
                    if (panes.size > 1) {
                        Box {
                            IconButton(onClick = { paneMenuOpen = true }, content = switchPaneIcon)
                            DropdownMenu(expanded = paneMenuOpen, onDismissRequest = { paneMenuOpen = false }) {
                                panes.forEach { p ->
                                    DropdownMenuItem(
                                        text = { Text(p.title ?: p.name ?: p.label) },
                                        trailingIcon = if (p.id == selectedPaneId.value) checkmarkLabel else null,
                                        onClick = { paneMenuOpen = false; selectedPaneId.value = p.id },
                                    )
                                }
                            }
                        }
                    }
                    Box {
                        IconButton(onClick = { menuOpen = true }, content = moreIcon)
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItem(text = pasteLabel, leadingIcon = pasteIcon, onClick = {
                                menuOpen = false
                                val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip
                                clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()?.let { terminal?.send(it) }
                            })
                            DropdownMenuItem(text = smallerTextLabel, leadingIcon = smallerTextIcon, onClick = { changeFontSize(prefs, fontSize, fontSize.floatValue - 1f) })
                            DropdownMenuItem(text = largerTextLabel, leadingIcon = largerTextIcon, onClick = { changeFontSize(prefs, fontSize, fontSize.floatValue + 1f) })
                            if (isAgent) {
                                DropdownMenuItem(text = composerLabel, leadingIcon = composerIcon, onClick = { menuOpen = false; composerOpen = !showsComposer })
                            }
                            DropdownMenuItem(text = reconnectMenuLabel, leadingIcon = reconnectMenuIcon, onClick = { menuOpen = false; terminal?.reconnect() })
                        }
                    }
                },
            )
        },
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize().imePadding()) {
            val error = loadError.value
            when {
                terminal == null && error != null -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(error)
                    Button(onClick = { loadError.value = null; attempt++ }, content = tryAgainButtonLabel)
                }
                terminal == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                else -> {
                    key(terminal) { TerminalBody(terminal, fontSize.floatValue, onFontSizeChange, onTap = { keyboard?.show() }, Modifier.weight(1f)) }
                    val imeVisible = WindowInsets.isImeVisible
                    KeyBar(
                        terminal,
                        isAgent = isAgent,
                        isKeyboardVisible = imeVisible,
                        toggleKeyboard = { if (imeVisible) keyboard?.hide() else { terminal.focusView(); keyboard?.show() } },
                    )
                    if (showsComposer) Composer(terminal)
                }
            }
        }
    }
}

/** The surface of one terminal, under a line that says how its connection stands. */
@Composable
private fun TerminalBody(
    terminal: RemoteTerminal,
    fontSize: Float,
    onFontSizeChange: (Float) -> Unit,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A pane switch or leaving the screen disposes this body and stops its terminal.
    DisposableEffect(terminal) { TerminalBodyOnDispose(terminal) }
    Column(modifier) {
        when (val state = terminal.state) {
            TerminalConnection.State.Open -> Unit
            TerminalConnection.State.Connecting -> StatusLine("Connecting…")
            is TerminalConnection.State.Retrying -> StatusLine("Connection lost (${state.reason}). Retrying…")
            is TerminalConnection.State.Ended -> StatusLine(state.reason) {
                Button(onClick = { terminal.reconnect() }, content = reconnectButtonLabel)
            }
        }
        TerminalSurface(terminal, fontSize, onFontSizeChange, onTap, Modifier.weight(1f))
    }
}

@Composable
private fun StatusLine(text: String, action: (@Composable () -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        action?.invoke()
    }
}
