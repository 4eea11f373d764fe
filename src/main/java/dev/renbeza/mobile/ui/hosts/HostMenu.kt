/*
 * Renders a host switcher as a text button showing the current host's name, with a dropdown
 * anchored beneath it. A single local expanded flag drives the menu: the button sets it, and every
 * menu action or dismissal clears it. Each listed host is identified by the key from
 * HostStore.keyOf. That key is both passed to AppModel.selectHost and compared with model.hostKey
 * to place the check mark. Adding a host is left entirely to the caller through onAddHost.
 */
package dev.renbeza.mobile.ui.hosts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.renbeza.mobile.AppModel
import dev.renbeza.mobile.hosts.HostStore

/**
 * Host switcher. Tapping the button opens a dropdown listing the known hosts, with a
 * check on the current one, followed by an action to add a host. Picking a host closes
 * the menu and calls [AppModel.selectHost].
 */
@Composable
fun HostMenu(model: AppModel, onAddHost: () -> Unit) {
    // remember keeps this flag across recompositions only, so the menu always starts closed when
    // the composable first enters composition.
    var expanded by remember { mutableStateOf(false) }
    // Placing the button and DropdownMenu in one Box makes the menu position itself relative to
    // the button.
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(
            onClick = { expanded = true },
            modifier = Modifier.testTag("hostMenu"),
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Computer, contentDescription = "Host", modifier = Modifier.size(18.dp))
                // Falls back to "Host" when model.host is null, and the 120dp cap with single-line
                // ellipsis keeps long names from widening the toolbar row.
                Text(
                    text = model.host?.name ?: "Host",
                    modifier = Modifier.padding(horizontal = 4.dp).widthIn(max = 120.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(Icons.Outlined.UnfoldMore, contentDescription = null, modifier = Modifier.size(16.dp))
            }
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            for (host in model.hosts) {
                // The key is computed once per host so selection and the current-host check always
                // use the same value.
                val key = HostStore.keyOf(host)
                DropdownMenuItem(
                    text = { Text(host.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    onClick = { expanded = false; model.selectHost(key) },
                    leadingIcon = { Icon(Icons.Outlined.Computer, contentDescription = null) },
                    trailingIcon = {
                        if (key == model.hostKey) Icon(Icons.Outlined.Check, contentDescription = "Current")
                    },
                )
            }
            // The divider and Add host item are always shown, so with no hosts the menu holds only
            // these two entries.
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text("Add host") },
                onClick = { expanded = false; onAddHost() },
                leadingIcon = { Icon(Icons.Outlined.Add, contentDescription = null) },
            )
        }
    }
}
