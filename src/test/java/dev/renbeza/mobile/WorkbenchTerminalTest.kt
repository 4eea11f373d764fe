/*
 * Checks that tabs made from the workbench's New menu open straight into their terminals, each
 * Back showing the space with one more tab, and that the key bar's keys reach the host as terminal
 * input.
 */
package dev.renbeza.mobile

import android.view.inputmethod.EditorInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class WorkbenchTerminalTest : PairedAppTest() {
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
        // With Control armed, c goes out as 0x03 and d as itself, so only the next key gets
        // Control.
        scenario.terminalViews().single().onCreateInputConnection(EditorInfo()).commitText("cd", 1)
        ui.waitForInput(host, "terminal pane-3a: \u0003")
        ui.waitForInput(host, "terminal pane-3a: d")
    }
}
