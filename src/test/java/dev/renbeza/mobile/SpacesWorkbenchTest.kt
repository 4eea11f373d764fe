package dev.renbeza.mobile

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import dev.renbeza.stub.StandInHost
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SpacesWorkbenchTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val host = StandInHost().start()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun launch() {
        freshInstall()
        scenario = launchPaired(host)
        ui.waitFor("login-fix")
    }

    @After fun stop() {
        scenario.close()
        host.close()
    }

    @Test fun theSpacesTabShowsTheListingAndSwitchesWorkspace() {
        for (shown in listOf("Documents", "Apps", "fix/login", "#42", "2 tabs", "1 blocked agent")) ui.waitFor(shown)
        ui.tap("Switch workspace")
        ui.tap("Side projects")
        ui.waitFor("garden")
        ui.waitUntil("the other workspace's spaces to go", 5_000) { ui.onAllNodes(androidx.compose.ui.test.hasText("login-fix")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aSpaceWithoutTabsShowsItsEmptyStateAndFailuresGoToTheSnackbar() {
        ui.tap("Documents")
        ui.waitFor("No tabs")
        host.close()
        ui.tap("Create a workbench tab")
        ui.waitFor("Failed to connect")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        ui.waitFor("Retry", 20)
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
