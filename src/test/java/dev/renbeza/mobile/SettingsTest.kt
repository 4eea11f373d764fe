/*
 * Walks the Settings screen of a paired app, using the ui and scenario it inherits from
 * PairedAppTest and opening Settings before each test. One test covers renaming the host, the
 * terminal font size slider, the composer switch, help, Add host and choosing a workspace,
 * checking stored preferences along the way. The other turns blocked-agent notifications on and
 * off through the permission request, checking the work they schedule and which quiet hours are
 * kept.
 */
package dev.renbeza.mobile

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.work.WorkInfo
import androidx.work.testing.WorkManagerTestInitHelper
import dev.renbeza.mobile.hosts.HostStore
import dev.renbeza.mobile.notifications.BlockedAgentNotifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class SettingsTest : PairedAppTest() {
    // The app touches WorkManager only once notifications are turned on.
    @Before fun openSettings() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context())
        ui.tap("Settings")
    }

    @Test fun settingsRenameTheHostChooseTheWorkspaceAndSetTheTerminal() {
        ui.tap("Stand-in host")
        ui.tap("Rename")
        ui.type("Name", "  ")
        // A name of only spaces leaves Rename disabled.
        ui.onAllNodes(hasText("Rename")).onFirst().assertIsNotEnabled()
        ui.type("Name", "Desk")
        ui.tap("Rename")
        ui.waitFor("Desk")
        assertEquals("Desk", HostStore(context()).hosts().single().name)
        // The slider is moved through its SetProgress action: 30.6 shows as 24 sp and 11.6 as 12
        // sp, and 12 is what is stored under FONT_SIZE_KEY.
        ui.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(30.6f) }
        ui.waitFor("24 sp")
        ui.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(11.6f) }
        ui.waitFor("12 sp")
        assertEquals(12f, prefs().getFloat(AppModel.FONT_SIZE_KEY, 0f))
        // Tapping the row turns the composer default off; the first toggleable node, its switch,
        // turns it back on.
        ui.tap("Agent composer by default")
        assertFalse(prefs().getBoolean(AppModel.COMPOSER_KEY, true))
        ui.onAllNodes(isToggleable()).onFirst().performClick()
        assertTrue(prefs().getBoolean(AppModel.COMPOSER_KEY, false))
        ui.waitFor("1.0 (1)")
        ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Help"))
        ui.tap("Help")
        ui.waitFor("Tap a host to rename or remove it")
        ui.tap("Help")
        // A second tap on Help closes it; the wait ends once none of its text is left.
        ui.waitUntil("help to close", 5_000) { ui.onAllNodes(hasText("Tap a host", substring = true)).fetchSemanticsNodes().isEmpty() }
        ui.tap("Add host")
        ui.waitFor("Pairing link")
        // Back leaves Add host without pairing, before going to Spaces to see the new name in the
        // host menu.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        ui.tap("Spaces")
        ui.onNode(hasTestTag("hostMenu")).assert(hasText("Desk", substring = true))
        ui.tap("api")
        ui.tap("api 1")
        // The wait ends once the single terminal view carries tag 12, the font size saved above.
        ui.waitUntil("the terminal", 15_000) { scenario.terminalViews().singleOrNull()?.tag == 12 }
        ui.tap("Back")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        ui.tap("Settings")
        // Home and Side projects choose the workspace; its Agents tab is expected to show No
        // agents.
        ui.tap("Home")
        ui.tap("Side projects")
        ui.tap("Agents")
        ui.waitFor("No agents")
    }

    private fun answerPermission(granted: Boolean) {
        // Checks that the request asks for POST_NOTIFICATIONS alone before answering it.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), scenario.answerPermission(granted))
        ui.waitForIdle()
    }

    @Test fun notificationsAskForThePermissionAndKeepOnlyValidQuietHours() {
        ui.tap("Blocked agent notifications")
        // Denied: notifications stay off and the screen says why.
        answerPermission(granted = false)
        ui.waitFor("Notifications are not allowed")
        assertFalse(BlockedAgentNotifications.isEnabled(context()))
        ui.tap("Blocked agent notifications")
        answerPermission(granted = true)
        assertTrue(BlockedAgentNotifications.isEnabled(context()))
        // Granting turns notifications on, enqueues the poll and adds the one-time check.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), uniqueWork("blocked-agents-poll").map { it.state })
        assertTrue(uniqueWork("blocked-agents-now").isNotEmpty())
        ui.waitFor("Needs you")
        ui.waitFor("Finished")
        // The quiet hours switch ends the list, under the navigation bar: switched as accessibility does.
        ui.onAllNodes(isToggleable()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        // 25:00 is not a valid time, so it is not saved as the start, while 06:30 is kept as the
        // end.
        ui.type("From", "25:00")
        ui.type("To", "06:30")
        ui.waitFor("to 06:30")
        assertEquals("06:30", BlockedAgentNotifications.settings(context(), "").quietEnd)
        assertFalse(BlockedAgentNotifications.settings(context(), "").quietStart == "25:00")
        ui.tap("Blocked agent notifications")
        assertFalse(BlockedAgentNotifications.isEnabled(context()))
        // Turning off cancels the poll and hides the kind options.
        assertEquals(listOf(WorkInfo.State.CANCELLED), uniqueWork("blocked-agents-poll").map { it.state })
        ui.waitUntil("the options to go", 5_000) { ui.onAllNodes(hasText("Needs you")).fetchSemanticsNodes().isEmpty() }
    }
}
