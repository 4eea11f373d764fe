package dev.renbeza.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.termux.view.TerminalView
import dev.renbeza.core.Host
import dev.renbeza.core.Pairing
import dev.renbeza.core.PairingLink
import dev.renbeza.mobile.hosts.HostStore
import dev.renbeza.stub.StandInHost
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

internal fun context(): Context = RuntimeEnvironment.getApplication()

/** The app's own preferences ("renbeza"), which AppModel, Settings and the notifications share. */
internal fun prefs() = context().getSharedPreferences(AppModel.PREFS, Context.MODE_PRIVATE)

/**
 * A fresh install. Under Robolectric each test has its own Application, but the view-model
 * factory keeps the first one in a static, and the preference files keep their cached contents.
 */
internal fun freshInstall() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    for (name in listOf(AppModel.PREFS, "renbeza.hosts")) {
        context().getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
    }
}

/** Pairs with [host] and stores it, selected, with the tour done: the app after a first run. */
internal fun storePaired(host: StandInHost, link: String = host.pairingLink()): Host {
    val paired = runBlocking { Pairing.claim(PairingLink.parse(link)!!, "test phone") }
    val store = HostStore(context())
    store.save(store.hosts() + paired)
    store.selectedKey = HostStore.keyOf(paired)
    prefs().edit { putBoolean(AppModel.ONBOARDING_DONE_KEY, true) }
    return paired
}

/** The app, paired with [host] and past the tour, started as a user starts it. */
internal fun launchPaired(host: StandInHost): ActivityScenario<MainActivity> {
    storePaired(host)
    return ActivityScenario.launch(Intent(context(), MainActivity::class.java))
}

/** A test of the app paired with a stand-in host, started past the tour on the Spaces tab. */
abstract class PairedAppTest {
    @get:Rule val ui = createEmptyComposeRule()
    protected val host = StandInHost().start()
    protected lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun launch() {
        freshInstall()
        scenario = launchPaired(host)
        ui.waitFor("login-fix")
    }

    @After fun stop() {
        scenario.close()
        host.close()
    }
}

/** The WorkManager entries of the unique work [name]. */
internal fun uniqueWork(name: String): List<WorkInfo> = WorkManager.getInstance(context()).getWorkInfosForUniqueWork(name).get()

/** The terminal views the activity shows. */
internal fun ActivityScenario<MainActivity>.terminalViews(): List<TerminalView> {
    fun find(view: View): List<TerminalView> = when (view) {
        is TerminalView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
        else -> emptyList()
    }
    var found = emptyList<TerminalView>()
    onActivity { found = find(it.window.decorView) }
    return found
}

/** Waits until one of the activity's terminals shows [text]. */
internal fun ComposeTestRule.waitForTerminal(scenario: ActivityScenario<MainActivity>, text: String) =
    waitUntil("$text in the terminal", 15_000) { scenario.terminalViews().any { view -> view.visibleLines.any { text in it } } }

/** Waits until the stand-in [host] has received [line]. */
internal fun ComposeTestRule.waitForInput(host: StandInHost, line: String) = waitUntil(line, 15_000) { line in host.received }

/**
 * Answers the permission request the activity made last, the way the system answers (the
 * dialog's result clears the request), and returns the permissions that were asked for.
 */
internal fun ActivityScenario<MainActivity>.answerPermission(granted: Boolean): List<String> {
    var asked = emptyList<String>()
    onActivity { activity ->
        val request = shadowOf(activity).lastRequestedPermission
        asked = request.requestedPermissions.toList()
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }
            .invoke(activity, request.requestCode, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { result }))
    }
    return asked
}

/** Runs the main looper, where the model's refreshes land, until [done]. */
internal fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeTestRule.waitFor(text: String, seconds: Long = 15) = try {
    waitUntilAtLeastOneExists(hasText(text, substring = true) or hasContentDescription(text), seconds * 1000)
} catch (e: Throwable) {
    onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes(false).forEach { root ->
        fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
            n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)?.forEach { println("DUMP ${it.text}") }
            n.children.forEach(::walk)
        }
        walk(root)
    }
    throw e
}

/** Taps the first node whose text or content description is [text], scrolling to it first. */
internal fun ComposeTestRule.tap(text: String) {
    waitFor(text)
    onAllNodes(hasText(text) or hasContentDescription(text)).onFirst().scrolledTo().performClick()
    waitForIdle()
}

internal fun ComposeTestRule.type(field: String, text: String) {
    onAllNodes(hasSetTextAction() and hasText(field)).onFirst().scrolledTo().performTextReplacement(text)
}

internal fun SemanticsNodeInteraction.scrolledTo() = apply { runCatching { performScrollTo() } }
