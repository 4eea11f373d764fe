/*
 * Builds the workbench's two routes to creating a tab: an app-bar button with a dropdown menu, and
 * a pair of floating action buttons. Both routes share the caller-owned menu flag, tab list,
 * creating flag, coroutine scope and snackbar, which are passed in as MutableState holders. Menu
 * items close the menu through workbenchScreenLambda21 before calling workbenchScreenCreate, whose
 * last argument picks a default-layout tab (true) or a plain terminal tab (false).
 */
package dev.renbeza.mobile.ui.workbench

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import dev.renbeza.core.TabSummary
import dev.renbeza.mobile.AppModel
import kotlinx.coroutines.CoroutineScope

/**
 * Top app bar action: the new-tab button and its menu offering a
 * default-layout tab or a plain terminal tab.
 */
@Composable
fun RowScope.workbenchScreenLambda23(
    canCreate: Boolean,
    newMenuState: MutableState<Boolean>,
    model: AppModel,
    scope: CoroutineScope,
    spaceId: String,
    tabsState: MutableState<List<TabSummary>>,
    onOpenTerminal: (SpaceId, String) -> Unit,
    isCreatingState: MutableState<Boolean>,
    snackbar: SnackbarHostState,
) {
    // The Box gives the DropdownMenu the icon button as its anchor, so the menu opens at the
    // button rather than at the app bar's edge.
    Box {
        // While canCreate is false the button is disabled, so the menu cannot be opened and
        // neither creation path is reachable from the app bar.
        IconButton(
            onClick = { workbenchScreenLambda21(newMenuState, true) },
            enabled = canCreate,
        ) {
            Icon(Icons.Outlined.Add, contentDescription = "New")
        }
        // Whether the menu is open comes only from newMenuState, read through
        // workbenchScreenLambda20. Tapping outside the menu writes false to the same state.
        DropdownMenu(
            expanded = workbenchScreenLambda20(newMenuState),
            onDismissRequest = { workbenchScreenLambda21(newMenuState, false) },
        ) {
            // The menu is closed before creation starts, so it is already dismissed while the
            // create call runs. Both items pass the same arguments and differ only in the final
            // flag.
            DropdownMenuItem(
                text = { Text("New default tab") },
                leadingIcon = { Icon(Icons.Outlined.Layers, contentDescription = null) },
                onClick = {
                    workbenchScreenLambda21(newMenuState, false)
                    workbenchScreenCreate(
                        model, scope, isCreatingState, spaceId, onOpenTerminal, tabsState, snackbar,
                        true,
                    )
                },
            )
            DropdownMenuItem(
                text = { Text("New terminal tab") },
                leadingIcon = { Icon(Icons.Outlined.Close, contentDescription = null) },
                onClick = {
                    workbenchScreenLambda21(newMenuState, false)
                    workbenchScreenCreate(
                        model, scope, isCreatingState, spaceId, onOpenTerminal, tabsState, snackbar,
                        false,
                    )
                },
            )
        }
    }
}

@Composable
fun workbenchScreenLambda25(
    compactHeight: Boolean,
    tabsState: MutableState<List<TabSummary>>,
    canCreate: Boolean,
    model: AppModel,
    scope: CoroutineScope,
    spaceId: String,
    onOpenTerminal: (SpaceId, String) -> Unit,
    scrollBehavior: TopAppBarScrollBehavior,
    isCreatingState: MutableState<Boolean>,
    snackbar: SnackbarHostState,
) {
    // The floating create buttons show only when there are tabs and the
    // screen isn't compact-height; the extended one collapses as the
    // top bar scrolls away.
    val tabs = workbenchScreenLambda2(tabsState)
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
                    workbenchScreenLambda25_0_0_0(
                        canCreate, model, scope, isCreatingState, spaceId, onOpenTerminal, tabsState,
                        snackbar,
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
                    workbenchScreenLambda25_0_1_0(
                        canCreate, model, scope, isCreatingState, spaceId, onOpenTerminal, tabsState,
                        snackbar,
                    )
                },
            )
        }
    }
}
