package dev.renbeza.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.hasText
import androidx.core.content.edit
import com.termux.view.TerminalView
import dev.renbeza.mobile.hosts.HostStore
import dev.renbeza.mobile.notifications.BlockedAgentNotifications
import java.net.URI
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real font metrics, so a press finds its line and column
class TerminalTest : PairedAppTest() {
    /**
     * single() fails the test unless exactly one terminal view is on screen.
     */
    private fun view(): TerminalView = scenario.terminalViews().single()

    /**
     * Commits text through the view's input connection, as a keyboard would, so it goes out as
     * terminal input.
     */
    private fun typeInTerminal(text: String) = view().onCreateInputConnection(EditorInfo()).commitText(text, 1)

    private fun menu(item: String) {
        ui.tap("More")
        ui.tap(item)
    }

    @Test fun theTerminalSwitchesPanePastesResizesItsTextReconnectsAndClosesOnLeaving() {
        // Starts from size 24; the test expects Larger text to leave the view's tag at 24 and
        // Smaller text to give 23, which is saved to the preference.
        prefs().edit { putFloat(AppModel.FONT_SIZE_KEY, 24f) }
        ui.tap("web")
        ui.tap("web 1")
        ui.waitForTerminal(scenario, "stand-in agent Upgrade dependencies")
        assertEquals("tab-1", BlockedAgentNotifications.onScreenTab)
        ui.waitFor("Message")
        ui.type("Message", "go on")
        ui.tap("Send")
        // The host logs each input message apart, so the text and the Enter that submits it are
        // two entries.
        ui.waitForInput(host, "terminal pane-1a: go on")
        ui.waitForInput(host, "terminal pane-1a: \r")
        ui.waitUntil("the composer to empty", 5_000) { ui.onAllNodes(hasText("go on")).fetchSemanticsNodes().isEmpty() }
        ui.tap("Switch pane")
        ui.waitFor("✓")
        ui.tap("shell")
        ui.waitForTerminal(scenario, "stand-in shell pane-1b")
        ui.mainClock.advanceTimeBy(4_500) // a poll of the tab passes; the pane chosen stays
        Thread.sleep(500)
        ui.waitForIdle()
        context().getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "echo pasted"))
        menu("Paste")
        ui.waitForInput(host, "terminal pane-1b: echo pasted")
        menu("Larger text")
        ui.waitUntil("the text size", 5_000) { view().tag == 24 }
        menu("Smaller text")
        ui.waitUntil("the smaller text", 5_000) { view().tag == 23 }
        assertEquals(23f, prefs().getFloat(AppModel.FONT_SIZE_KEY, 0f))
        // The test expects only the shell pane's direct socket to be open after the switch.
        assertEquals(1, host.openTerminals)
        menu("Reconnect")
        // A fresh socket gets a fresh greeting and no old echo, so the pasted line gone and the
        // greeting back mark the new connection.
        ui.waitUntil("a new socket", 15_000) { view().visibleLines.none { "echo pasted" in it } && view().visibleLines.any { "stand-in shell" in it } }
        ui.waitUntil("the old socket to close", 10_000) { host.openTerminals == 1 }
        ui.tap("Switch pane")
        ui.waitFor("✓")
        ui.tap("Upgrade dependencies") // back to the first pane: its own surface, on a new socket
        ui.waitForTerminal(scenario, "stand-in agent Upgrade dependencies")
        ui.type("Message", "again")
        ui.tap("Send")
        ui.waitForInput(host, "terminal pane-1a: again")
        ui.waitUntil("the shell's socket to close", 10_000) { host.openTerminals == 1 }
        ui.tap("Back")
        ui.waitFor("Upgrade dependencies")
        ui.waitUntil("the sockets to close", 10_000) { host.openTerminals == 0 }
        assertNull(BlockedAgentNotifications.onScreenTab)
    }

    @Test fun theTerminalSaysWhenItEndedRetriesAfterADropAndReconnectsOnRequest() {
        prefs().edit { putBoolean(AppModel.COMPOSER_KEY, false) }
        ui.tap("api")
        ui.tap("api 1")
        ui.waitForTerminal(scenario, "stand-in agent Design the schema")
        ui.waitUntil("no composer", 5_000) { ui.onAllNodes(hasText("Message")).fetchSemanticsNodes().isEmpty() }
        // The host's Terminal closes with 1000 when the line is exit, which the app is expected to
        // show as Process exited.
        typeInTerminal("exit\r")
        ui.waitFor("Process exited")
        ui.tap("Reconnect")
        ui.waitForTerminal(scenario, "stand-in agent Design the schema")
        // Closing the host closes its terminal sockets with 1001; restarting on the same port lets
        // the retry reach it.
        val port = URI(host.baseUrl).port
        host.close()
        ui.waitFor("Retrying")
        host.start(port)
        ui.waitUntil("the terminal back", 20_000) { ui.onAllNodes(hasText("Retrying", substring = true)).fetchSemanticsNodes().isEmpty() }
        ui.waitForTerminal(scenario, "stand-in agent Design the schema")
        // Deleting tab-3 removes its pane, so the next socket finds none and the host closes it
        // with 4404.
        host.handle("DELETE", "/api/tabs/tab-3", "Bearer ${HostStore(context()).hosts().single().token}", null)
        menu("Reconnect")
        ui.waitFor("Terminal not found")
        // With no tokens left, the socket upgrade gets 401.
        host.revokeTokens()
        ui.tap("Reconnect")
        ui.waitFor("Pair it again")
    }

    @Test fun aLongPressOnALinkOffersToOpenOrCopyIt() {
        ui.tap("notes")
        ui.tap("notes 1")
        ui.waitForTerminal(scenario, "stand-in shell")
        typeInTerminal("see https://example.com/a\r")
        ui.waitForTerminal(scenario, "https://example.com/a")
        val view = view()
        // Scans down 4 pixels at a time, over 200 steps (0 to 796), for the line holding the link.
        val y = generateSequence(0f) { it + 4f }.take(200).first { view.lineAt(it)?.contains("https") == true }
        val line = view.lineAt(y)!!
        // Then scans right 2 pixels at a time to the third character of the link, so the press
        // lands inside it.
        val x = generateSequence(0f) { it + 2f }.first { view.columnAt(it) == line.indexOf("https") + 3 }
        val down = SystemClock.uptimeMillis()
        scenario.onActivity { view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0)) }
        // A second of main-looper time between down and up makes it a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        scenario.onActivity { view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0)) }
        ui.waitFor("Open link")
        ui.tap("Copy link")
        assertEquals("https://example.com/a", context().getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }
}
