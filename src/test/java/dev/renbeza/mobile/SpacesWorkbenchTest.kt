package dev.renbeza.mobile

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import dev.renbeza.mobile.hosts.HostStore
import dev.renbeza.stub.StandInHost
import java.net.URI
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class SpacesWorkbenchTest : PairedAppTest() {
    /**
     * Requires exactly one paired host; its bearer token lets the test call the host API directly,
     * as the app would.
     */
    private val token get() = HostStore(context()).hosts().single().token

    @Test fun theSpacesTabShowsTheListingReloadsOnPullAndSwitchesWorkspace() {
        for (shown in listOf("Documents", "Apps", "fix/login", "#42", "2 tabs", "1 blocked agent")) ui.waitFor(shown)
        // The app is not told of this tab; only the pull below reloads the listing, so the count
        // moving from 2 to 3 proves the reload.
        host.handle("POST", "/api/spaces/sp-web/tabs", "Bearer $token", """{"kind":"shell"}""")
        ui.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown() }
        ui.waitFor("3 tabs")
        ui.tap("Switch workspace")
        ui.tap("Side projects")
        ui.waitFor("garden")
        ui.waitUntil("the other workspace's spaces to go", 5_000) { ui.onAllNodes(androidx.compose.ui.test.hasText("login-fix")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aSpaceWithoutTabsShowsItsEmptyStateAndFailuresGoToTheSnackbarThenRetryReloads() {
        ui.tap("Documents")
        ui.waitFor("No tabs")
        // The port is kept so the host can come back on the same address the app was paired with.
        val port = URI(host.baseUrl).port
        host.close()
        ui.tap("Create a workbench tab")
        ui.waitFor("Failed to connect")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        ui.waitFor("Retry", 20)
        host.start(port)
        ui.tap("Retry")
        ui.waitUntil("the banner to go", 15_000) { ui.onAllNodes(hasText("Retry")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun renameCloseAndPullToRefreshChangeTheHostsTabs() {
        ui.tap("web")
        ui.waitFor("Upgrade dependencies")
        ui.onAllNodes(hasContentDescription("Tab actions")).onFirst().performClick()
        ui.tap("Rename")
        ui.type("Name", "Deploy")
        ui.tap("Rename")
        ui.waitFor("Deploy")
        ui.onAllNodes(hasContentDescription("Tab actions")).onFirst().performClick()
        ui.tap("Close tab")
        ui.tap("Close")
        ui.waitUntil("the closed tab to go", 15_000) { ui.onAllNodes(hasText("Deploy")).fetchSemanticsNodes().isEmpty() }
        // Asks the host itself; the quotes matter because tabs opened later get ids from tab-100
        // up, which a bare tab-1 would also match.
        assertFalse("\"tab-1\"" in host.handle("GET", "/api/spaces/sp-web/tabs", "Bearer $token", null).body)
        host.handle("POST", "/api/spaces/sp-web/tabs", "Bearer $token", """{"kind":"shell"}""")
        ui.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown() }
        // openTab numbers a new tab one past the highest number still in the space, and web 3 is
        // what the test expects after tab-1 is closed.
        ui.waitFor("web 3")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h700dp")
class WideSpacesTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val host = StandInHost().start()

    @After fun stop() = host.close()

    @Test fun aWideWindowOpensTheSpaceBesideTheList() {
        freshInstall()
        val scenario = launchPaired(host)
        ui.waitFor("Choose a space")
        ui.tap("api")
        ui.waitFor("api 1")
        ui.waitFor("login-fix")
        scenario.close()
    }
}
