/*
 * Chooses between the onboarding tour and the signed-in app, and hosts the navigation graph for
 * the tab shell and its pushed screens. Pairing and deep links arrive as parameters and are handed
 * off through effects: a pairing link is stored on the model and flagged, and the shell later
 * opens add-host for it. A deep link resets the stack to home before opening a terminal or the
 * Agents tab. Tab selection is one saveable MutableState shared by the root and Home. Home picks a
 * bottom bar or a rail from the window width in dp, and at the widest size the Spaces tab shows
 * list and detail side by side.
 */
package dev.renbeza.mobile.ui.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import dev.renbeza.mobile.AppModel
import dev.renbeza.mobile.terminal.TerminalScreen
import dev.renbeza.mobile.ui.agents.AgentsScreen
import dev.renbeza.mobile.ui.components.ContentUnavailable
import dev.renbeza.mobile.ui.components.PollWhileResumed
import dev.renbeza.mobile.ui.onboarding.AddHostScreen
import dev.renbeza.mobile.ui.onboarding.OnboardingTour
import dev.renbeza.mobile.ui.settings.SettingsScreen
import dev.renbeza.mobile.ui.spaces.SpacesScreen
import dev.renbeza.mobile.ui.workbench.WorkbenchScreen

/** Smallest window width (dp) at which the root shows a NavigationRail. */
private const val MEDIUM_WIDTH = 600

/** Smallest window width (dp) at which the Spaces tab shows list + detail side by side. */
private const val EXPANDED_WIDTH = 840

/**
 * The app root: the onboarding tour while it shows, then the tab shell.
 *
 * A single [NavHost] covers the signed-in app: Home (the tab shell) plus the
 * add-host, workbench and terminal routes. The tab enum stays a plain
 * bottom-bar selection (RootTab), so push navigation below the shell needs no
 * per-tab stack objects. A [deepLink] selects a host and opens a terminal or
 * the Agents tab; a [pairingLink] opens add-host with the link stashed.
 */
@Composable
fun RenbezaRoot(
    model: AppModel = viewModel(),
    deepLink: DeepLink? = null,
    onDeepLinkHandled: () -> Unit = {},
    pairingLink: String? = null,
    onPairingLinkHandled: () -> Unit = {},
) {
    // A pairing link is stashed on the model and opened in add-host once the
    // shell shows; one that arrives during onboarding waits until the tour ends.
    var pairingPending by rememberSaveable { mutableStateOf(false) }
    // Runs again whenever a different link arrives and skips null. The link is stored on the model
    // and the caller is told it was consumed, so it is not delivered twice; the flag set here is
    // declared above the onboarding check and saveable, so it survives the tour and a rotation.
    LaunchedEffect(pairingLink) {
        val link = pairingLink ?: return@LaunchedEffect
        model.pendingPairingLink = link
        pairingPending = true
        onPairingLinkHandled()
    }
    // Returning early means the nav controller, polling and deep-link effects below exist only
    // once onboarding is over.
    if (model.showsOnboarding) {
        // Deep links land on the signed-in shell; drop any that arrive while
        // onboarding owns the screen rather than replaying them post-setup.
        LaunchedEffect(deepLink) { if (deepLink != null) onDeepLinkHandled() }
        OnboardingTour(model)
        return
    }
    // Kept outside Home so the deep-link effect can switch to Agents; rememberSaveable keeps the
    // chosen tab across configuration changes.
    val tab = rememberSaveable { mutableStateOf(RootTab.Spaces) }
    val nav = rememberNavController()
    val backStackEntry by nav.currentBackStackEntryAsState()
    // The route is null before the graph is attached on the first composition, which the polling
    // condition counts as home.
    val route = backStackEntry?.destination?.route
    // Poll every 5 s while the home destination is on screen, keyed by the host.
    PollWhileResumed(model.hostKey, 5000L, route == null || route == Routes.HOME) {
        model.refresh()
    }
    // Open add-host once for a stashed pairing link, unless it is already showing.
    LaunchedEffect(pairingPending) {
        // Clearing the flag first lets a later link set it to true again and restart this effect.
        if (!pairingPending) return@LaunchedEffect
        pairingPending = false
        // Skips the push if the link was already consumed or add-host is on top, so a second link
        // never stacks a duplicate add-host.
        if (model.pendingPairingLink != null && nav.currentDestination?.route != Routes.ADD_HOST) {
            nav.navigate(Routes.ADD_HOST)
        }
    }
    // The host is selected before navigating, so the target screen reads the linked host.
    LaunchedEffect(deepLink) {
        val link = deepLink ?: return@LaunchedEffect
        link.hostKey?.let(model::selectHost)
        // Drops every screen above home but keeps home. For example, home, workbench, terminal
        // becomes just home, and then the new terminal is pushed onto it.
        nav.popBackStack(Routes.HOME, inclusive = false)
        val linkedTab = link.tabId
        if (linkedTab != null) {
            nav.navigate(Routes.terminal(tabId = linkedTab, paneId = link.paneId))
        } else {
            // With no tab id, the link opens the Agents tab inside the shell instead of a pushed
            // screen.
            tab.value = RootTab.Agents
        }
        onDeepLinkHandled()
    }
    NavHost(navController = nav, startDestination = Routes.HOME, modifier = Modifier.fillMaxSize()) {
        composable(Routes.HOME) {
            Home(model, nav, tab)
        }
        composable(Routes.ADD_HOST) {
            AddHostScreen(model, onDone = { nav.popBackStack() })
        }
        composable(Routes.WORKBENCH, arguments = listOf(navArgument("spaceId") { type = NavType.StringType })) { entry ->
            val spaceId = entry.arguments?.getString("spaceId").orEmpty()
            WorkbenchScreen(model, spaceId, onBack = { nav.popBackStack() }) { tabId, paneId ->
                nav.navigate(Routes.terminal(tabId = tabId, paneId = paneId))
            }
        }
        composable(
            Routes.TERMINAL,
            arguments = listOf(
                navArgument("tabId") { type = NavType.StringType },
                navArgument("paneId") { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
        ) { entry ->
            val api = model.api
            // With no API the terminal cannot open, so the entry pops itself once, when it first
            // composes.
            if (api == null) PopBackStackEffect(nav)
            else TerminalScreen(
                api,
                entry.arguments?.getString("tabId").orEmpty(),
                entry.arguments?.getString("paneId"),
            ) { nav.popBackStack() }
        }
    }
}

/**
 * The tab shell: the bottom bar (compact) or a [NavigationRail] (medium+) over
 * state-preserving tab content. The Spaces tab adds list+detail at expanded
 * widths.
 */
@Composable
private fun Home(
    model: AppModel,
    nav: NavHostController,
    tabState: MutableState<RootTab>,
) {
    // Delegating to the shared state means tab changes here are the same value the root's
    // deep-link effect writes.
    var tab by tabState
    // The chosen space is used only by the side-by-side layout, and it is saveable so rotation
    // keeps the detail pane.
    var selectedSpace by rememberSaveable { mutableStateOf<String?>(null) }
    // Each tab's content is wrapped under its enum name, so its saveable state is kept while
    // another tab is showing.
    val saveableStateHolder = rememberSaveableStateHolder()
    // Back from another tab returns to Spaces.
    BackHandler(enabled = tab != RootTab.Spaces) {
        tab = RootTab.Spaces
    }
    // Converts the container width from pixels to whole dp. For example, 1080 px at density 2.625
    // is about 411 dp (bottom bar), and 1600 px at density 2.0 is 800 dp (rail, but no
    // list-detail).
    val width = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.width.toDp().value.toInt() }
    val medium = width >= MEDIUM_WIDTH
    val expanded = width >= EXPANDED_WIDTH
    // Built once and used by both layouts, which differ only in the padding they pass in.
    val content: @Composable (PaddingValues) -> Unit = { innerPadding ->
        AnimatedContent(targetState = tab, transitionSpec = { fadeIn() togetherWith fadeOut() }, label = "rootTab") { current ->
            saveableStateHolder.SaveableStateProvider(current.name) {
                // Both branches sit under the same "Spaces" key, so crossing 840 dp swaps the
                // layout but keeps the tab's saved state.
                if (current == RootTab.Spaces && expanded) {
                    SpacesListDetail(model, nav, innerPadding, selectedSpace) {
                        selectedSpace = it
                    }
                } else {
                    TabContent(current, model, nav, innerPadding)
                }
            }
        }
    }
    if (medium) {
        Row(Modifier.fillMaxSize()) {
            NavigationRail {
                // The weighted spacers above and below the items centre them vertically in the
                // rail.
                Spacer(Modifier.weight(1f))
                RootTab.entries.forEach { item ->
                    NavigationRailItem(
                        selected = item == tab,
                        onClick = { tab = item },
                        icon = { TabIcon(item, item == tab, model) },
                        label = { Text(item.label) },
                    )
                }
                Spacer(Modifier.weight(1f))
            }
            // The content gets only the scaffold's bottom inset; the end inset
            // is applied as padding on the surrounding box.
            Scaffold(
                modifier = Modifier.weight(1f),
                // The rail owns the start edge and tabs own the top edge; the
                // scaffold keeps only the bottom and end insets.
                contentWindowInsets = WindowInsets.systemBars.only(WindowInsetsSides.Bottom + WindowInsetsSides.End),
            ) { inner ->
                val direction = LocalLayoutDirection.current
                // The end inset becomes padding on the box, so the content never receives it.
                Box(Modifier.padding(end = inner.calculateEndPadding(direction))) {
                    // Only the bottom inset is passed in; each tab handles its own top edge.
                    content(PaddingValues(bottom = inner.calculateBottomPadding()))
                }
            }
        }
    } else {
        // At compact widths the scaffold's full padding, including the bottom bar's height, goes
        // to the content.
        Scaffold(
            bottomBar = {
                NavigationBar {
                    RootTab.entries.forEach { item ->
                        NavigationBarItem(
                            selected = item == tab,
                            onClick = { tab = item },
                            icon = { TabIcon(item, item == tab, model) },
                            label = { Text(item.label) },
                        )
                    }
                }
            },
        ) { inner -> content(inner) }
    }
}

/** A tab glyph with the blocked-agents Badge on Agents. */
@Composable
private fun TabIcon(item: RootTab, selected: Boolean, model: AppModel) {
    // Only Agents can show a badge; a zero count hides it.
    val badge = if (item == RootTab.Agents) model.blockedCount else 0
    BadgedBox(badge = {
        if (badge > 0) Badge { Text(badge.toString()) }
    }) {
        // The visible label text already names the tab, so the icon has no content description.
        Icon(if (selected) item.selectedIcon else item.icon, contentDescription = null)
    }
}

/**
 * The Spaces tab at expanded widths: the list (40%) beside the selected
 * space's workbench (60%). Tapping a space opens it inline; terminals still
 * take the whole screen.
 */
@Composable
private fun SpacesListDetail(
    model: AppModel,
    nav: NavHostController,
    innerPadding: PaddingValues,
    selectedSpace: String?,
    onSelectSpace: (String) -> Unit,
) {
    Row(Modifier.fillMaxSize()) {
        // The list highlights the selected space, and tapping one only updates the selection
        // instead of pushing a route.
        Box(Modifier.weight(0.4f)) {
            SpacesScreen(
                model,
                contentPadding = innerPadding,
                selectedSpaceId = selectedSpace,
                onAddHost = { nav.navigate(Routes.ADD_HOST) },
                onOpenSpace = onSelectSpace,
            )
        }
        VerticalDivider()
        // The detail pane takes the rest of the width, 60%.
        Box(Modifier.weight(0.6f)) {
            if (selectedSpace == null) {
                ContentUnavailable(
                    icon = Icons.Outlined.Layers,
                    title = "Choose a space",
                    modifier = Modifier.fillMaxSize(),
                    description = "Its tabs show up here.",
                )
            } else {
                // Keying by space id drops the old workbench's state when the selection changes,
                // instead of reusing it for another space.
                key(selectedSpace) {
                    // A null onBack means the inline workbench has no back action of its own;
                    // opening a terminal still pushes the full-screen route.
                    WorkbenchScreen(model, selectedSpace, onBack = null) { tabId, paneId ->
                        nav.navigate(Routes.terminal(tabId = tabId, paneId = paneId))
                    }
                }
            }
        }
    }
}

/** One tab's content with its screen-owned navigation wired to the root stack. */
@Composable
private fun TabContent(
    tab: RootTab,
    model: AppModel,
    nav: NavHostController,
    innerPadding: PaddingValues,
) {
    // At compact and medium widths Spaces pushes the workbench route; only the expanded layout
    // shows it inline.
    when (tab) {
        RootTab.Spaces -> SpacesScreen(
            model,
            contentPadding = innerPadding,
            onAddHost = { nav.navigate(Routes.ADD_HOST) },
            onOpenSpace = { spaceId -> nav.navigate(Routes.workbench(spaceId)) },
        )
        RootTab.Agents -> AgentsScreen(model, contentPadding = innerPadding) { tabId, paneId ->
            nav.navigate(Routes.terminal(tabId = tabId, paneId = paneId))
        }
        // The trailing lambda is the add-host action, which pushes the same add-host route as the
        // Spaces tab.
        RootTab.Settings -> SettingsScreen(model, contentPadding = innerPadding) {
            nav.navigate(Routes.ADD_HOST)
        }
    }
}
