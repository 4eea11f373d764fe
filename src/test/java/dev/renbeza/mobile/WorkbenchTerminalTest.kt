package dev.renbeza.mobile

import android.view.inputmethod.EditorInfo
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
@Config(qualifiers = "h891dp")
class WorkbenchTerminalTest {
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

    @Test fun newTabsFromTheWorkbenchOpenTheirTerminals() {
        ui.tap("web")
        ui.waitFor("Upgrade dependencies")
        ui.tap("New")
        ui.tap("New terminal tab")
        ui.waitForTerminal(scenario, "stand-in shell")
        ui.tap("Back")
        ui.waitFor("web 3")
        ui.tap("New default tab")
        ui.waitForTerminal(scenario, "stand-in agent New agent")
        ui.tap("Back")
        ui.waitFor("web 4")
    }

    @Test fun theKeyBarSendsItsKeysAndCtrlArmsOnlyTheNextKey() {
        ui.tap("api")
        ui.tap("api 1")
        ui.waitForTerminal(scenario, "stand-in agent Design the schema")
        ui.tap("Escape")
        ui.waitForInput(host, "terminal pane-3a: \u001B")
        ui.tap("Answer 2")
        ui.waitForInput(host, "terminal pane-3a: 2")
        ui.tap("Control")
        scenario.terminalViews().single().onCreateInputConnection(EditorInfo()).commitText("cd", 1)
        ui.waitForInput(host, "terminal pane-3a: \u0003")
        ui.waitForInput(host, "terminal pane-3a: d")
    }
}
