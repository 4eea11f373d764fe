/*
 * Renders the settings screen as one scrolling list of sections for hosts, the workspace, terminal
 * options, notifications and app info. Values are read from AppModel and changes are written back
 * through its update methods. SettingsScreen owns the short-lived UI state (which host is being
 * renamed or removed, whether help is expanded, whether the workspace menu is open) and passes it
 * down to the private row composables as values plus callbacks. Hosts are identified only by
 * HostStore.keyOf, and each dialog looks its host up again by that key. Notification preferences
 * skip AppModel and go straight to BlockedAgentNotifications, with a runtime permission request in
 * between on newer Android.
 */
package dev.renbeza.mobile.ui.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import dev.renbeza.core.AgentAlerts
import dev.renbeza.core.Host
import dev.renbeza.mobile.AppModel
import dev.renbeza.mobile.hosts.HostStore
import dev.renbeza.mobile.notifications.BlockedAgentNotifications
import dev.renbeza.mobile.ui.components.AdaptiveTopAppBar
import dev.renbeza.mobile.ui.components.SectionHeader
import dev.renbeza.mobile.ui.components.countLabel
import kotlin.math.roundToInt

/**
 * Draws the whole screen. The two nullable keys double as dialog visibility flags: setting one
 * opens its dialog below, and resetting it to null closes it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    model: AppModel,
    contentPadding: PaddingValues,
    onAddHost: () -> Unit = {},
) {
    // exitUntilCollapsed lets the top bar shrink as the list scrolls up, which works only because
    // the same behavior's nestedScrollConnection is attached to the Scaffold.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    var renamingKey by remember { mutableStateOf<String?>(null) }
    var removingKey by remember { mutableStateOf<String?>(null) }
    // Only the help expansion uses rememberSaveable, so it alone is restored after activity
    // recreation; the dialog keys and the menu flag start again as closed.
    var showsHelp by rememberSaveable { mutableStateOf(false) }
    var workspaceMenuOpen by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Window insets are zeroed so the Scaffold pads only for its top bar. Bottom spacing comes
    // from the caller's contentPadding plus 24 dp, so the last row is not flush against whatever
    // that padding covers.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = { AdaptiveTopAppBar({ Text("Settings") }, scrollBehavior) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = innerPadding.calculateTopPadding(),
                bottom = contentPadding.calculateBottomPadding() + 24.dp,
            ),
        ) {
            item { SectionHeader("Hosts") }

            // Each key gets a host: prefix so it cannot clash with other item keys. Keying by
            // HostStore.keyOf keeps a row's remembered menu state with the same host when the list
            // changes.
            items(model.hosts, key = { "host:${HostStore.keyOf(it)}" }) { host ->
                HostRow(
                    host = host,
                    onRename = { renamingKey = HostStore.keyOf(host) },
                    onRemove = { removingKey = HostStore.keyOf(host) },
                )
            }

            // Only forwards the tap; adding a host is left to the caller's onAddHost, which
            // defaults to doing nothing.
            item { AddHostRow(onAddHost) }

            item { SectionHeader("Workspace") }

            // The menu flag lives in SettingsScreen and is passed down as a value plus a setter,
            // so WorkspaceRow keeps no state of its own.
            item {
                WorkspaceRow(
                    model = model,
                    menuOpen = workspaceMenuOpen,
                    onMenuOpenChange = { workspaceMenuOpen = it },
                )
            }

            item { SectionHeader("Terminal") }

            item {
                TerminalFontRow(model)
            }

            item {
                AgentComposerRow(model)
            }

            item { SectionHeader("Notifications") }

            item { BlockedNotificationsToggle() }

            item { SectionHeader("About") }

            item {
                VersionRow(context)
            }

            item {
                HelpRow(
                    showsHelp = showsHelp,
                    onShowsHelp = { showsHelp = it },
                )
            }

            // AnimatedVisibility animates the help text in and out as showsHelp flips, instead of
            // the item simply popping in.
            item {
                AnimatedVisibility(visible = showsHelp) {
                    HelpText()
                }
            }
        }
    }

    // Rename: a small alert with one field.
    renamingKey?.let { key ->
        val host = model.hosts.firstOrNull { HostStore.keyOf(it) == key }
        // Keyed on the host key, so opening the dialog for a different host starts from that
        // host's current name. A missing or unnamed host starts the field empty, and the Rename
        // button stays disabled until the text has a non-blank character.
        var name by rememberSaveable(key) { mutableStateOf(host?.name ?: "") }
        AlertDialog(
            onDismissRequest = { renamingKey = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.renameHost(key, name)
                        renamingKey = null
                    },
                    enabled = name.isNotBlank(),
                ) { Text("Rename") }
            },
            dismissButton = { TextButton(onClick = { renamingKey = null }) { Text("Cancel") } },
            title = { Text("Rename host") },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    singleLine = true,
                )
            },
        )
    }

    // The host is looked up only for the title, which falls back to generic wording when no host
    // matches the key.
    removingKey?.let { key ->
        val host = model.hosts.firstOrNull { HostStore.keyOf(it) == key }
        // Confirm clears removingKey before calling removeHost, so the dialog closes whatever the
        // removal does to the host list. The sentence about going back to setup is added only when
        // exactly one host, the one being removed, remains.
        AlertDialog(
            onDismissRequest = { removingKey = null },
            confirmButton = {
                TextButton(onClick = {
                    removingKey = null
                    model.removeHost(key)
                }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { removingKey = null }) { Text("Cancel") }
            },
            icon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
            title = { Text("Remove ${host?.name ?: "this host"}?") },
            text = {
                Text(
                    (
                        "This phone forgets the host and its token. " +
                            "To revoke the device on the host as well, use Settings › Devices " +
                            "in the panel or `renbeza devices revoke`."
                        ) +
                        if (model.hosts.size == 1) " With no host left the app goes back to setup." else "",
                )
            },
        )
    }
}

@Composable
private fun HostRow(
    host: Host,
    onRename: () -> Unit,
    onRemove: () -> Unit,
) {
    // A menu flag for each row; because rows are keyed by host, it stays with its host.
    var menu by remember { mutableStateOf(false) }
    Column {
        ListItem(
            headlineContent = { Text(host.name) },
            modifier = Modifier.clickable { menu = true },
        )
        // Inside the Column the menu anchors to this row, and each entry closes the menu before
        // running its callback.
        DropdownMenu(
            expanded = menu,
            onDismissRequest = { menu = false },
        ) {
            DropdownMenuItem(
                text = { Text("Rename") },
                onClick = {
                    menu = false
                    onRename()
                },
            )
            DropdownMenuItem(
                text = { Text("Remove") },
                onClick = {
                    menu = false
                    onRemove()
                },
            )
        }
    }
}

@Composable
private fun AddHostRow(onAddHost: () -> Unit) {
    ListItem(
        headlineContent = { Text("Add host") },
        supportingContent = { Text("Pair this phone with another host") },
        leadingContent = { Icon(Icons.Outlined.Add, contentDescription = null) },
        modifier = Modifier.clickable { onAddHost() },
    )
}

@Composable
private fun WorkspaceRow(
    model: AppModel,
    menuOpen: Boolean,
    onMenuOpenChange: (Boolean) -> Unit,
) {
    // Both values are read from the model on each recomposition, so the label and the checkmark
    // follow the model's current state.
    val workspaces = model.workspaces
    val current = model.workspace
    Column {
        // Tapping is disabled when there are no workspaces, so an empty menu never opens. A null
        // current workspace shows as None.
        ListItem(
            headlineContent = { Text(current?.name ?: "None") },
            supportingContent = {
                Text("${countLabel(workspaces.size, "workspace")} on ${model.host?.name ?: "this host"}")
            },
            leadingContent = { Icon(Icons.Outlined.Folder, contentDescription = null) },
            trailingContent = { Icon(Icons.Outlined.ArrowDropDown, contentDescription = null) },
            modifier = Modifier.clickable(enabled = workspaces.isNotEmpty()) { onMenuOpenChange(true) },
        )
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { onMenuOpenChange(false) },
        ) {
            // Choosing an entry closes the menu first, then selects by id. The checkmark compares
            // ids, not names, so workspaces sharing a name are still told apart.
            workspaces.forEach { workspace ->
                DropdownMenuItem(
                    text = { Text(workspace.name) },
                    onClick = {
                        onMenuOpenChange(false)
                        model.selectWorkspace(workspace.id)
                    },
                    trailingIcon = {
                        if (workspace.id == current?.id) {
                            Icon(Icons.Outlined.CheckCircle, contentDescription = null)
                        }
                    },
                )
            }
        }
    }
}

@Composable
private fun TerminalFontRow(model: AppModel) {
    // The range 9 to 24 with 14 steps gives 16 stops one unit apart, since (24 − 9) / (14 + 1) =
    // 1. Each value is rounded before it is stored, so 12.4 saves 12, and the trailing label
    // rounds the same way.
    ListItem(
        headlineContent = { Text("Terminal font size") },
        supportingContent = {
            Slider(
                value = model.terminalFontSize,
                onValueChange = { model.updateTerminalFontSize(it.roundToInt().toFloat()) },
                valueRange = 9f..24f,
                steps = 14,
            )
        },
        leadingContent = { Icon(Icons.Outlined.TextFields, contentDescription = null) },
        trailingContent = { Text("${model.terminalFontSize.roundToInt()} sp") },
    )
}

// Switch and row toggle together: tapping anywhere flips the value.
@Composable
private fun AgentComposerRow(model: AppModel) {
    ListItem(
        headlineContent = { Text("Agent composer by default") },
        supportingContent = { Text("Start new sessions in the agent composer") },
        trailingContent = {
            Switch(
                checked = model.agentComposerDefault,
                onCheckedChange = { model.updateAgentComposerDefault(it) },
            )
        },
        modifier = Modifier.clickable {
            // Negates the model's current value rather than a captured copy, so row taps and the
            // Switch always agree.
            model.updateAgentComposerDefault(!model.agentComposerDefault)
        },
    )
}

@Composable
private fun VersionRow(context: Context) {
    ListItem(
        headlineContent = { Text("Version") },
        leadingContent = { Icon(Icons.Outlined.Info, contentDescription = null) },
        trailingContent = { Text(appVersion(context)) },
    )
}

// Version name, followed by the build number when the two differ.
private fun appVersion(context: Context): String {
    // Any exception from the package lookup falls back to the same dash used for a missing version
    // name.
    return try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28 (P). Older releases have just the int
        // versionCode, which is widened to Long so both branches compare alike.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
        val name = info.versionName ?: "–"
        // A null versionName becomes a dash, which never equals the code's digits, so that case
        // still shows the code in parentheses after the dash.
        if (code.toString() == name) name else "$name ($code)"
    } catch (_: Exception) {
        "–"
    }
}

/**
 * Stateless: the caller owns showsHelp, and a tap asks for its negation, which also flips the
 * expand icon.
 */
@Composable
private fun HelpRow(
    showsHelp: Boolean,
    onShowsHelp: (Boolean) -> Unit,
) {
    ListItem(
        headlineContent = { Text("Help") },
        supportingContent = { Text("How hosts and workspaces fit together") },
        leadingContent = { Icon(Icons.Outlined.Lightbulb, contentDescription = null) },
        trailingContent = {
            Icon(
                imageVector = if (showsHelp) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = null,
            )
        },
        modifier = Modifier.clickable { onShowsHelp(!showsHelp) },
    )
}

@Composable
private fun HelpText() {
    Text(
        "Tap a host to rename or remove it. The workspace picked here belongs to the current host.",
        modifier = Modifier.padding(horizontal = 16.dp),
    )
}

/**
 * Keeps its own local state instead of using AppModel. The enabled flag is read from storage once,
 * when the toggle is first composed.
 */
@Composable
private fun BlockedNotificationsToggle() {
    val context = LocalContext.current
    var enabled by remember { mutableStateOf(BlockedAgentNotifications.isEnabled(context)) }
    var denied by remember { mutableStateOf(false) }
    // The permission result decides what is stored. A grant turns notifications on; a refusal
    // stores off and sets denied, so the hint text replaces the usual description.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        BlockedAgentNotifications.setEnabled(context, granted)
        enabled = granted
        denied = !granted
    }

    // Turning on needs the POST_NOTIFICATIONS runtime permission only on API 33 (TIRAMISU) and
    // newer. When that permission is missing, the switch stays put until the launcher's result
    // arrives. Turning off, or turning on with the permission already held, applies at once and
    // clears any earlier denial.
    fun change(on: Boolean) {
        val needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        if (on && needsPermission) {
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            BlockedAgentNotifications.setEnabled(context, on)
            enabled = on
            denied = false
        }
    }

    // The Switch and the whole row both call change, so permission handling is the same whichever
    // one is tapped.
    ListItem(
        headlineContent = { Text("Blocked agent notifications") },
        supportingContent = {
            Text(
                if (denied) "Notifications are not allowed for renbeza. Allow them in the system settings."
                else "Checks every host about every 15 minutes, also while the app is closed.",
            )
        },
        leadingContent = { Icon(Icons.Outlined.Notifications, contentDescription = null) },
        trailingContent = {
            Switch(checked = enabled, onCheckedChange = { change(it) })
        },
        modifier = Modifier.clickable { change(!enabled) },
    )

    // The per-kind options appear only while notifications are enabled. Leaving composition drops
    // NotificationKinds' remembered copy, so the options reload from storage next time.
    if (enabled) {
        NotificationKinds()
    }
}

@Composable
private fun NotificationKinds() {
    val context = LocalContext.current
    // Loaded once when this block enters composition. save updates this copy and storage together,
    // so the switches reflect each change at once.
    var settings by remember { mutableStateOf(BlockedAgentNotifications.settings(context, "")) }
    fun save(updated: AgentAlerts.Settings) {
        settings = updated
        BlockedAgentNotifications.saveSettings(context, updated)
    }
    ListItem(
        headlineContent = { Text("Needs you") },
        trailingContent = {
            Switch(checked = settings.needsYou, onCheckedChange = { save(settings.copy(needsYou = it)) })
        },
    )
    ListItem(
        headlineContent = { Text("Finished") },
        trailingContent = {
            Switch(checked = settings.finished, onCheckedChange = { save(settings.copy(finished = it)) })
        },
    )
    ListItem(
        headlineContent = { Text("Quiet hours") },
        supportingContent = { Text("No notifications from ${settings.quietStart} to ${settings.quietEnd}") },
        trailingContent = {
            Switch(checked = settings.quietOn, onCheckedChange = { save(settings.copy(quietOn = it)) })
        },
    )
    // start and end hold raw text apart from settings, so partly typed times can show in the
    // fields without being saved. A keystroke is saved only when AgentAlerts.minuteOfDay returns
    // non-null for it. The subtitle above shows the saved values, so it changes only once the text
    // parses.
    if (settings.quietOn) {
        var start by remember { mutableStateOf(settings.quietStart) }
        var end by remember { mutableStateOf(settings.quietEnd) }
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                value = start,
                onValueChange = { start = it; if (AgentAlerts.minuteOfDay(it) != null) save(settings.copy(quietStart = it)) },
                modifier = Modifier.weight(1f),
                label = { Text("From") },
                singleLine = true,
            )
            OutlinedTextField(
                value = end,
                onValueChange = { end = it; if (AgentAlerts.minuteOfDay(it) != null) save(settings.copy(quietEnd = it)) },
                modifier = Modifier.weight(1f),
                label = { Text("To") },
                singleLine = true,
            )
        }
    }
}
