/*
 * Drives pairing and host management through MainActivity's UI against StandInHost servers,
 * checking what HostStore holds after each flow. Every test begins from freshInstall. Hosts made
 * inside a test go into others, and launch records its scenario, so stop closes all of them. Links
 * come in four ways: typed into the field, returned by the QR scanner to the activity, or sent as
 * a VIEW intent at launch or to the activity already running.
 */
package dev.renbeza.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.google.zxing.client.android.Intents
import dev.renbeza.mobile.hosts.HostStore
import dev.renbeza.stub.StandInHost
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairingFlowTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val host = StandInHost().start()
    private val others = mutableListOf<StandInHost>()
    /**
     * Kept so stop can close whatever a test launched; stays null when a test launches nothing.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun install() = freshInstall()

    @After fun stop() {
        scenario?.close()
        host.close()
        others.forEach { it.close() }
    }

    /**
     * Records the scenario for stop before returning it.
     */
    private fun launch(intent: Intent = Intent(context(), MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenario = it }

    /**
     * A VIEW intent with the link as its data, the form in which an opened pairing link reaches
     * the app.
     */
    private fun viewIntent(link: String) = Intent(context(), MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))

    private fun stored() = HostStore(context()).hosts()

    @Test fun theTourPairsByALinkAndFinishesOnTheSpacesTab() {
        launch()
        ui.tap("Get started")
        ui.type("Pairing link", host.pairingLink())
        ui.tap("Pair with Stand-in host")
        ui.waitFor("You're all set")
        ui.tap("Start")
        // login-fix is text the paired host's spaces list shows, so seeing it means the app loaded
        // them.
        ui.waitFor("login-fix")
        assertEquals("standin-1", stored().single().id)
    }

    @Test fun theManualSectionPairsByAddressAndCode() {
        launch()
        ui.tap("Get started")
        ui.tap("Type an address and code instead")
        ui.type("Host address", host.baseUrl)
        ui.type("Pairing code", host.code)
        ui.tap("Pair")
        ui.waitFor("You're all set")
        // Manual pairing keeps the typed address as the host's lastUrl.
        assertEquals(host.baseUrl, stored().single().lastUrl)
    }

    @Test fun failuresShowTheirCardAndSaveNothing() {
        val narrow = StandInHost(allowedHosts = listOf("localhost")).start().also { others += it }
        launch()
        ui.tap("Get started")
        ui.tap("Type an address and code instead")
        ui.type("Host address", host.baseUrl)
        // Changes the first digit so the code is always wrong: a leading 0 becomes 1 and any other
        // digit becomes 0, so 482913 becomes 082913.
        ui.type("Pairing code", if (host.code.startsWith("0")) "1" + host.code.drop(1) else "0" + host.code.drop(1))
        ui.tap("Pair")
        ui.waitFor("That pairing code is not right.")
        // Nothing is expected to answer on port 9 of the loopback address, which brings up the
        // Can't reach card.
        ui.type("Host address", "http://127.0.0.1:9")
        ui.tap("Pair")
        ui.waitFor("Can't reach")
        ui.type("Host address", narrow.baseUrl)
        ui.type("Pairing code", narrow.code)
        ui.tap("Pair")
        ui.waitFor("RENBEZA_ALLOWED_HOSTS=${narrow.baseUrl.removePrefix("http://")}")
        // None of the three failures stored a host.
        assertTrue(stored().isEmpty())
    }

    @Test fun aScannedCodePairsAtOnceAndOtherCodesAreRefused() {
        val scenario = launch()
        ui.tap("Get started")
        fun scan(contents: String) {
            ui.tap("Scan QR code")
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
            }
            ui.waitForIdle()
        }
        // A link that is not a renbeza pairing link is refused and stores nothing.
        scan("https://example.invalid/menu")
        ui.waitFor("That QR code is not a renbeza pairing link.")
        assertTrue(stored().isEmpty())
        scan(host.pairingLink())
        ui.waitFor("You're all set")
        assertEquals(1, stored().size)
    }

    @Test fun aPairingLinkIntentAtStartOpensAddHostWithTheLink() {
        // A host is already stored, so the link opens Add a host rather than the tour.
        storePaired(host)
        launch(viewIntent(host.pairingLink()))
        ui.waitFor("Add a host")
        ui.waitFor("Pair with Stand-in host")
    }

    @Test fun aPairingLinkHandedToTheRunningAppOpensAddHostWithTheLink() {
        storePaired(host)
        val scenario = launch()
        ui.waitFor("login-fix")
        // What the system calls for a singleTop activity that is already on top.
        lateinit var started: Intent
        scenario.onActivity {
            started = it.intent
            // getDeclaredMethod finds onNewIntent only because MainActivity declares it itself;
            // the activity's own intent is saved first.
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).invoke(it, viewIntent(host.pairingLink()))
        }
        ui.waitFor("Add a host")
        ui.waitFor("Pair with Stand-in host")
        // The scenario finds its activity by the intent it started it with.
        scenario.onActivity { it.intent = started }
    }

    @Test fun theRelayOnlyLinkPairsAndTheSpacesLoadThroughTheRelay() {
        launch()
        ui.tap("Get started")
        ui.type("Pairing link", host.relayOnlyLink())
        ui.tap("Pair with Stand-in host")
        // Longer waits than elsewhere, since every request goes through the relay.
        ui.waitFor("You're all set", 30)
        ui.tap("Start")
        ui.waitFor("login-fix", 30)
        // A relay-only pairing stores no direct address, so lastUrl is null.
        assertEquals(null, stored().single().lastUrl)
    }

    @Test fun aSecondHostBecomesSelectedAndTheMenuSwitchesBetweenThem() {
        val second = StandInHost(identity = "standin-2" to "Second host").start().also { others += it }
        storePaired(host)
        val scenario = launch()
        ui.waitFor("login-fix")
        ui.tap("Stand-in host")
        ui.tap("Add host")
        ui.type("Pairing link", second.pairingLink())
        ui.tap("Pair with Second host")
        // Pairing the second host selects it; the test waits up to 15 s for HostStore to record
        // that.
        ui.waitUntil(15_000) { HostStore(context()).selectedKey == "standin-2" }
        ui.waitFor("login-fix")
        ui.tap("Second host")
        ui.tap("Stand-in host")
        ui.waitFor("login-fix")
        // After switching back to standin-1 through the menu, recreate checks that the choice
        // survives a rebuilt activity.
        scenario.recreate()
        ui.waitFor("login-fix")
        assertEquals("standin-1", HostStore(context()).selectedKey)
        assertEquals(2, stored().size)
    }

    @Test fun aRevokedTokenOffersPairingAgain() {
        storePaired(host)
        // Revoked after pairing, so the app starts with a token the host refuses.
        host.revokeTokens()
        launch()

        ui.waitFor("Pair again")
    }

    @Test fun removingTheLastHostBringsTheTourBack() {
        storePaired(host)
        launch()

        ui.tap("Settings")
        ui.tap("Stand-in host")
        ui.tap("Remove")
        // Removing the last host asks once more with a warning; the second Remove confirms it and
        // the tour's Get started comes back.
        ui.waitFor("With no host left")
        ui.tap("Remove")
        ui.waitFor("Get started")
        assertTrue(stored().isEmpty())
    }
}
