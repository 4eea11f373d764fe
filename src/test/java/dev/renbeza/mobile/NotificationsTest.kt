/*
 * Checks the blocked-agent notifications end to end under Robolectric. Each test starts from
 * freshInstall with a test WorkManager that runs work synchronously, POST_NOTIFICATIONS granted
 * and the StandInHost paired. It then runs BlockedAgentWorker directly through runWorker, or
 * through the unique work the app enqueues. Results are read from the shadow NotificationManager,
 * keyed by notification tag, so whole maps of tag to title and action titles can be compared.
 * Actions are fired by broadcasting a copy of the intent saved in a notification's pending intent,
 * then idling the main looper so the receiver has run before anything is asserted.
 */
package dev.renbeza.mobile

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.core.app.RemoteInput
import androidx.core.content.edit
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import dev.renbeza.mobile.hosts.HostStore
import dev.renbeza.mobile.notifications.BlockedAgentNotifications
import dev.renbeza.mobile.notifications.BlockedAgentWorker
import dev.renbeza.stub.StandInHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class NotificationsTest {
    @get:Rule val ui = createEmptyComposeRule()
    /**
     * Started as the test instance is built, and JUnit builds one instance per test, so each test
     * gets its own host; install pairs it and stop closes it.
     */
    private val host = StandInHost().start()
    /**
     * A getter rather than a stored value, so each use asks the current context for the service.
     */
    private val manager get() = context().getSystemService(NotificationManager::class.java)!!

    @Before fun install() {
        freshInstall()
        WorkManagerTestInitHelper.initializeTestWorkManager(context(), Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Granted through the shadow application before any test turns notifications on, so no
        // test has to answer a permission dialog.
        shadowOf(context() as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        storePaired(host)
    }

    @After fun stop() {
        // onScreenTab is static on BlockedAgentNotifications, so a tab left set by one test would
        // hold back the next test's notifications.
        BlockedAgentNotifications.onScreenTab = null
        host.close()
    }

    /** What is shown, by tag, with its title and action titles. */
    private fun shown(): Map<String, String> = shadowOf(manager).activeNotifications.associate { posted ->
        val n = posted.notification
        // Title and action titles are joined with " | ", so a request with three actions reads
        // "Upgrade dependencies needs permission | Approve | Deny | Mute"; associate keeps the
        // last entry if a tag repeats.
        posted.tag to (listOf(n.extras.getString(Notification.EXTRA_TITLE)) + n.actions.orEmpty().map { it.title }).joinToString(" | ")
    }

    /**
     * single fails the test when no notification, or more than one, carries the tag.
     */
    private fun notification(tag: String): Notification = shadowOf(manager).activeNotifications.single { it.tag == tag }.notification

    /**
     * Builds the worker outside WorkManager and calls doWork on this thread, so it runs at once
     * whatever its constraints or schedule, and no WorkInfo records the run.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<BlockedAgentWorker>(context()).build().doWork() }

    @Test fun theCheckPostsWhatNeedsYouOnceThenWhatChanged() {
        BlockedAgentNotifications.setEnabled(context(), true)
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("blocked-agents-poll").single().state)
        // blocked-agents-now later reaches SUCCEEDED, which periodic work never does, so it is
        // one-time work; it waits on its constraints until the test driver reports them met.
        WorkManagerTestInitHelper.getTestDriver(context())!!.setAllConstraintsMet(uniqueWork("blocked-agents-now").single().id)
        until { uniqueWork("blocked-agents-now").single().state == WorkInfo.State.SUCCEEDED }
        // One notification per conversation waiting on the user, tagged with the host key and
        // conversation id joined by a slash.
        assertEquals(mapOf(
            "standin-1/conv-perm" to "Upgrade dependencies needs permission | Approve | Deny | Mute",
            "standin-1/conv-ask" to "Design the schema asks you | Reply | Mute",
        ), shown())
        // After the shade is cleared, a second check posts nothing: a conversation already
        // notified is not posted again.
        manager.cancelAll()
        runWorker()
        assertEquals(emptyMap<String, String>(), shown())
        host.setActivity("conv-ask", "blocked")
        host.setActivity("conv-perm", "working")
        host.setActivity("conv-work", "idle")
        runWorker()
        // After the activity changes, conv-ask is posted again and a summary tagged
        // finished/standin-1 appears, with a title and no actions.
        assertEquals(mapOf(
            "standin-1/conv-ask" to "Design the schema asks you | Reply | Mute",
            "finished/standin-1" to "Fix the build finished",
        ), shown())
        // Turning off removes everything shown, cancels the poll and leaves the one-time check
        // finished.
        BlockedAgentNotifications.setEnabled(context(), false)
        assertEquals(emptyMap<String, String>(), shown())
        assertEquals(WorkInfo.State.CANCELLED, uniqueWork("blocked-agents-poll").single().state)
        assertTrue(uniqueWork("blocked-agents-now").single().state.isFinished)
    }

    @Test fun turnedOffKindsMutesAndTheTabOnScreenHoldTheirNotificationsBack() {
        prefs().edit { putBoolean(BlockedAgentNotifications.ENABLED_KEY, true) }
        // With the needsYou kind off the check runs but posts nothing.
        BlockedAgentNotifications.saveSettings(context(), BlockedAgentNotifications.settings(context(), "").copy(needsYou = false))
        runWorker()
        assertEquals(emptyMap<String, String>(), shown())
        BlockedAgentNotifications.saveSettings(context(), BlockedAgentNotifications.settings(context(), "").copy(needsYou = true))
        // Two holds at once while both conversations are blocked: conv-ask is muted on standin-1,
        // and a tab is marked as on screen.
        BlockedAgentNotifications.mute(context(), "standin-1", "conv-ask")
        BlockedAgentNotifications.onScreenTab = "tab-1"
        host.setActivity("conv-perm", "blocked")
        host.setActivity("conv-ask", "blocked")
        // The notified record is removed before each run, so the empty shade comes from the holds
        // and not from what the earlier check already notified.
        prefs().edit { remove(BlockedAgentNotifications.notifiedKey("standin-1")) }
        runWorker()
        assertEquals(emptyMap<String, String>(), shown())
        BlockedAgentNotifications.onScreenTab = null
        prefs().edit { remove(BlockedAgentNotifications.notifiedKey("standin-1")) }
        runWorker()
        // Only the on-screen tab is cleared, so conv-perm comes back while the muted conv-ask
        // stays held back.
        assertEquals(setOf("standin-1/conv-perm"), shown().keys)
    }

    /** Sends the action titled [title] of the notification [tag], as the shade does, with [reply] typed. */
    private fun act(tag: String, title: String, reply: String? = null) {
        // Intent(...) copies the saved intent, so adding the reply results does not change the one
        // held by the pending intent.
        val intent = Intent(shadowOf(notification(tag).actions.single { it.title == title }.actionIntent).savedIntent)
        if (reply != null) {
            // The reply is attached under KEY_REPLY through RemoteInput, the way the shade hands
            // typed text to the receiver.
            val input = RemoteInput.Builder(BlockedAgentNotifications.KEY_REPLY).build()
            RemoteInput.addResultsToIntent(arrayOf(input), intent, Bundle().apply { putCharSequence(BlockedAgentNotifications.KEY_REPLY, reply) })
        }
        context().sendBroadcast(intent)
        // Runs the receiver, and whatever it posts to the main looper, before the caller checks
        // the host or the shade.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun notificationActionsAnswerTheirHostAndRemoveTheirNotification() {
        // A second paired host with its own identity, so each action must reach the host its tag
        // names.
        val second = StandInHost(identity = "standin-2" to "Second host").start()
        try {
            storePaired(second)
            prefs().edit { putBoolean(BlockedAgentNotifications.ENABLED_KEY, true) }
            runWorker()
            act("standin-1/conv-perm", "Approve")
            // The host records answers asynchronously, so the test polls until the expected line
            // shows up.
            until { "answer conv-perm: allow" in host.received }
            act("standin-2/conv-perm", "Deny")
            until { "answer conv-perm: deny" in second.received }
            act("standin-1/conv-ask", "Reply", reply = "Postgres")
            until { "chat conv-ask: Postgres" in host.received }
            act("standin-2/conv-ask", "Mute")
            // Mute is kept on the phone: conv-ask is muted for standin-2 only, nothing more
            // reaches that host, and each action removes its notification.
            assertEquals(setOf("conv-ask"), BlockedAgentNotifications.settings(context(), "standin-2").muted)
            assertEquals(emptySet<String>(), BlockedAgentNotifications.settings(context(), "standin-1").muted)
            assertEquals(emptySet<String>(), shown().keys)
            assertEquals(listOf("answer conv-perm: deny"), second.received.toList())
        } finally {
            second.close()
        }
    }

    @Test fun anActionTheHostRefusesOrCannotTakeIsShownWithTheReplyTyped() {
        prefs().edit { putBoolean(BlockedAgentNotifications.ENABLED_KEY, true) }
        runWorker()
        // conv-perm is no longer blocked, so the host refuses Approve; the toast carries the
        // host's message and the 409 status.
        host.setActivity("conv-perm", "working")
        act("standin-1/conv-perm", "Approve")
        until { ShadowToast.getTextOfLatestToast() == "Your answer was not sent: That request is not pending. (409)" }
        // With the host closed the reply cannot be delivered; the toast repeats the typed text,
        // and both notifications are still removed.
        host.close()
        act("standin-1/conv-ask", "Reply", reply = "Postgres")
        until { ShadowToast.getTextOfLatestToast().startsWith("Your reply \"Postgres\" was not sent: ") }
        assertEquals(emptySet<String>(), shown().keys)
    }

    @Test fun tappingANotificationOpensItsHostAtItsPaneOrOnTheAgentsTab() {
        val second = StandInHost(identity = "standin-2" to "Second host").start()
        try {
            storePaired(second)
            // standin-1 is selected beforehand, so the selection switching to standin-2 can only
            // come from the tapped notification.
            HostStore(context()).selectedKey = "standin-1"
            prefs().edit { putBoolean(BlockedAgentNotifications.ENABLED_KEY, true) }
            second.setActivity("conv-perm", "working")
            runWorker()
            // Launching with the intent saved in the notification's content intent is what tapping
            // it does.
            val open = Intent(shadowOf(notification("standin-2/conv-ask").contentIntent).savedIntent)
            ActivityScenario.launch<MainActivity>(open).use { scenario ->
                ui.waitForTerminal(scenario, "stand-in agent Design the schema")
                assertEquals("standin-2", HostStore(context()).selectedKey)
                // Opening the app from a notification leaves the poll scheduled.
                assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("blocked-agents-poll").single().state)
            }
            // An intent carrying only EXTRA_HOST_KEY is expected to open that host's Agents tab,
            // listing its conversations under Needs you.
            val summary = Intent(context(), MainActivity::class.java).putExtra(BlockedAgentNotifications.EXTRA_HOST_KEY, "standin-1")
            ActivityScenario.launch<MainActivity>(summary).use {
                ui.waitFor("Upgrade dependencies")
                ui.waitFor("Needs you")
                assertEquals("standin-1", HostStore(context()).selectedKey)
            }
        } finally {
            second.close()
        }
    }
}
