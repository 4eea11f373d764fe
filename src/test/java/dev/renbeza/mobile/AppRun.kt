/*
 * The README's start: runs the real MainActivity under Robolectric (the app's host here) and takes
 * the steps a person would, one a line, from the file named by -Dsteps:
 *   tap TEXT         the node whose text or content description is TEXT, its list scrolled to it
 *   switch TEXT      the switch on the row that shows TEXT
 *   type FIELD TEXT  into the field whose test tag or label is FIELD ("quoted" if it has spaces)
 *   back             the system back
 *   wait TEXT        until TEXT shows, on the screen or in a terminal, at most 20 s
 *   allow / deny     answers the permission the app last asked for, as the system dialog does
 *   shade            runs the notification checks that are due, as the system does once the
 *                    network is up, then prints the notifications shown: title, text, actions
 *   notification TITLE [ACTION [TEXT]]  taps the notification shown with TITLE ("quoted" if it has
 *                    spaces), or its ACTION with TEXT typed for Reply, as the system delivers them
 * -Dintent=LINK starts it with a VIEW intent. After each step it prints what the screen shows
 * (texts, content descriptions and terminal lines); at the end it writes the screen as a PNG
 * (-Dpng, default target/screen.png). Its class name keeps it out of the plain test run.
 */
package dev.renbeza.mobile

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.Toast
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import dev.renbeza.mobile.notifications.BlockedAgentWorker
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h891dp")
class AppRun {
    @get:Rule val ui = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @OptIn(ExperimentalTestApi::class)
    @Test fun run() {
        // The device's job scheduler: WorkManager's test support, whose driver the shade step
        // uses to run the checks that are due.
        WorkManagerTestInitHelper.initializeTestWorkManager(context(), Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        scenario = ActivityScenario.launch(startIntent())
        show("start")
        val steps = System.getProperty("steps")?.let { File(it).readLines() }.orEmpty()
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val (verb, rest) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> node(hasText(rest) or hasContentDescription(rest)).performClick()
                "switch" -> {
                    val row = node(hasText(rest)).fetchSemanticsNode().boundsInRoot
                    ui.onAllNodes(isToggleable() and SemanticsMatcher("on the row of $rest") {
                        it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top
                    }).onFirst().performClick()
                }
                "type" -> {
                    // A label of several words goes in quotes: type "Pairing link" renbeza://pair?...
                    val (field, text) = quoted(rest)
                    node(hasSetTextAction() and (hasTestTag(field) or hasText(field))).performTextReplacement(text)
                }
                "notification" -> {
                    val (title, action) = quoted(rest)
                    touchNotification(title, action.substringBefore(' '), action.substringAfter(' ', ""))
                }
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "allow", "deny" -> scenario.answerPermission(verb == "allow")
                "shade" -> {
                    runDueChecks()
                    Shadows.shadowOf(context().getSystemService(NotificationManager::class.java)).activeNotifications.forEach {
                        val extras = it.notification.extras
                        println("  [notification] ${extras.getString(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                            it.notification.actions.orEmpty().joinToString("") { action -> " [${action.title}]" })
                    }
                }
                "wait" -> ui.waitUntil("$rest to show", 20_000) {
                    ui.onAllNodes(hasText(rest, substring = true) or hasContentDescription(rest)).fetchSemanticsNodes().isNotEmpty() ||
                        terminalLines().any { rest in it } || rest in ShadowToast.getTextOfLatestToast().orEmpty()
                }
                else -> error("Unknown step: $line")
            }
            show(line)
        }
        val png = File(System.getProperty("png") ?: "target/screen.png")
        png.absoluteFile.parentFile.mkdirs()
        val bitmap = ui.onRoot().captureToImage().asAndroidBitmap()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath}")
        scenario.close()
    }

    private fun startIntent(): Intent {
        val intent = Intent(context(), MainActivity::class.java)
        System.getProperty("intent")?.let { return intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        return intent
    }

    /** Splits `"several words" rest` or `word rest` into its two parts. */
    private fun quoted(text: String): Pair<String, String> = if (text.startsWith('"')) {
        text.drop(1).substringBefore('"') to text.drop(1).substringAfter('"').trim()
    } else {
        text.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    }

    /** The first node [matcher] finds, once a list that holds it off screen is scrolled to it. */
    private fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        val lists = ui.onAllNodes(hasScrollToNodeAction())
        for (i in lists.fetchSemanticsNodes().indices) {
            if (ui.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()) break
            runCatching { lists[i].performScrollToNode(matcher) }
        }
        return ui.onAllNodes(matcher).onFirst().scrolledTo()
    }

    /**
     * Taps the notification shown with [title], or presses its [action] with [reply] typed, as the
     * system does: it sends the pending intent, hands an activity it starts to the running one
     * (MainActivity is single top) and takes an auto-cancelling notification away when tapped.
     */
    private fun touchNotification(title: String, action: String, reply: String) {
        val manager = context().getSystemService(NotificationManager::class.java)!!
        val shown = Shadows.shadowOf(manager).activeNotifications.first { it.notification.extras.getString(Notification.EXTRA_TITLE) == title }
        if (action.isEmpty()) {
            shown.notification.contentIntent.send()
            if (shown.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(shown.tag, shown.id)
        } else {
            val pressed = shown.notification.actions.first { it.title == action }
            val typed = Intent()
            pressed.remoteInputs?.let { inputs ->
                RemoteInput.addResultsToIntent(inputs, typed, Bundle().apply { inputs.forEach { putCharSequence(it.resultKey, reply) } })
            }
            pressed.actionIntent.send(context(), 0, typed)
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle()
        val started = Shadows.shadowOf(context() as Application).nextStartedActivity ?: return
        scenario.onActivity { activity ->
            val own = activity.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, started)
            // ActivityScenario finds its activity by the intent it started, so that one is put back.
            activity.intent = own
        }
    }

    private fun runDueChecks() {
        val work = WorkManager.getInstance(context())
        val driver = WorkManagerTestInitHelper.getTestDriver(context())!!
        val due = work.getWorkInfosByTag(BlockedAgentWorker::class.java.name).get().filter { it.state == WorkInfo.State.ENQUEUED }
        due.forEach { info ->
            driver.setAllConstraintsMet(info.id)
            if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id)
        }
        ui.waitUntil("the checks to run", 20_000) { due.all { work.getWorkInfoById(it.id).get()?.state != WorkInfo.State.RUNNING } }
    }

    private var toast: Toast? = null

    /** Prints the texts and content descriptions on screen, top to bottom, terminal lines and a new toast. */
    private fun show(step: String) {
        ui.waitForIdle()
        println("== after: $step")
        val seen = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { seen += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) seen += "[field] ${it.text}" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { seen += "($it)" }
            node.children.forEach(::walk)
        }
        ui.onAllNodes(isRoot()).fetchSemanticsNodes(false).forEach(::walk)
        seen.filter { it.isNotBlank() }.forEach { println("  $it") }
        terminalLines().filter { it.isNotBlank() }.forEach { println("  | $it") }
        ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let { toast = it; println("  [toast] ${ShadowToast.getTextOfLatestToast()}") }
    }

    private fun terminalLines(): List<String> = scenario.terminalViews().flatMap { it.visibleLines }
}
