package dev.renbeza.mobile

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.termux.view.TerminalView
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
class WorkbenchTerminalTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val host = StandInHost().start()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun launch() {
        freshInstall()
        storePaired(host)
        scenario = ActivityScenario.launch(Intent(context(), MainActivity::class.java))
        ui.waitFor("login-fix")
    }

    @After fun stop() {
        scenario.close()
        host.close()
    }

    private fun terminal(): TerminalView? {
        var found: TerminalView? = null
        fun find(view: View) {
            if (view is TerminalView) found = view else if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it)) }
        }
        scenario.onActivity { find(it.window.decorView) }
        return found
    }

    private fun waitForTerminal(text: String) =
        ui.waitUntil("$text in the terminal", 15_000) { terminal()?.visibleLines.orEmpty().any { text in it } }

    private fun waitForInput(line: String) = ui.waitUntil(line, 15_000) { line in host.received }

    @Test fun aNewTerminalTabFromTheWorkbenchOpensItsTerminal() {
        ui.tap("web")
        ui.waitFor("Upgrade dependencies")
        ui.tap("New")
        ui.tap("New terminal tab")
        waitForTerminal("stand-in shell")
        ui.tap("Back")
        ui.waitFor("web 3")
    }

    @Test fun theKeyBarSendsItsKeysAndCtrlArmsOnlyTheNextKey() {
        ui.tap("api")
        ui.tap("api 1")
        waitForTerminal("stand-in agent Design the schema")
        ui.tap("Escape")
        waitForInput("terminal pane-3a: \u001B")
        ui.tap("Answer 2")
        waitForInput("terminal pane-3a: 2")
        ui.tap("Control")
        scenario.onActivity { terminal()!!.onCreateInputConnection(EditorInfo()).commitText("cd", 1) }
        waitForInput("terminal pane-3a: \u0003")
        waitForInput("terminal pane-3a: d")
    }
}
