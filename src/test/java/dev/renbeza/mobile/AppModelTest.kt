/*
 * Tests AppModel's host bookkeeping against its preferences and HostStore: adding, learning,
 * removing, selecting and renaming hosts, and clamping the font size. A last test covers a refresh
 * that a workspace switch overtakes. Most hosts point at a closed port, so the refreshes they
 * start fail without getting in the way. The last test puts a MockWebServer in front of a
 * StandInHost to hold chosen requests at gates.
 */
package dev.renbeza.mobile

import androidx.core.content.edit
import dev.renbeza.core.Host
import dev.renbeza.mobile.hosts.HostStore
import dev.renbeza.stub.StandInHost
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppModelTest {
    @Before fun install() = freshInstall()

    /**
     * lazy, so the model is first built after freshInstall has cleared the preferences.
     */
    private val model by lazy { AppModel(RuntimeEnvironment.getApplication()) }

    /** A host at a closed port, so the refreshes that selecting it starts fail at once. */
    private fun host(id: String, port: Int = 9, token: String = "t-$id") =
        Host(id = id, name = id.ifEmpty { "box" }, urls = listOf("http://127.0.0.1:$port"), token = token)

    @Test fun addHostReplacesTheSameMachineAndSelectsIt() {
        model.addHost(host("", port = 1))
        model.addHost(host("x", port = 2))
        model.addHost(host("a", port = 1))
        // The id-less host and "a" share port 1 and count as one machine, so "a" replaces it at
        // the end and is selected; HostStore holds the same list.
        assertEquals(listOf("x", "a"), model.hosts.map { it.id })
        assertEquals("a", model.hostKey)
        assertEquals(listOf("x", "a"), HostStore(context()).hosts().map { it.id })
        assertEquals("a", HostStore(context()).selectedKey)
        // Re-adding "x" moves it to the end, selects it and takes the new token.
        model.addHost(host("x", port = 2, token = "again"))
        assertEquals(listOf("a", "x"), model.hosts.map { it.id })
        assertEquals("again", model.host?.token)
    }

    @Test fun learnedKeepsTheTokenMovesTheSelectionAndRefusesATakenKey() {
        val byAddress = host("")
        model.addHost(byAddress)
        // The learned copy has no token, so the stored "t-" is kept; the key becomes "srv" and the
        // selection follows.
        model.learned(HostStore.keyOf(byAddress), byAddress.copy(id = "srv", name = "Box", token = null))
        assertEquals("t-", model.hosts.single().token)
        assertEquals("srv", model.hostKey)
        assertEquals("srv", HostStore(context()).selectedKey)
        model.addHost(host("other", port = 2))
        // Learning an identity whose key "other" is already taken, or for an unknown key "gone",
        // changes nothing.
        model.learned("srv", host("other", port = 3))
        model.learned("gone", host("new"))
        assertEquals(listOf("srv", "other"), model.hosts.map { it.id })
        assertEquals("other", model.hostKey)
    }

    @Test fun removeHostSelectsTheNextAndTheLastBringsTheTourBack() {
        model.addHost(host("a"))
        model.addHost(host("b", port = 2))
        model.finishOnboarding()
        // Removing the selected host selects the remaining one; the tour stays done while any host
        // is left.
        model.removeHost("b")
        assertEquals("a", model.hostKey)
        assertFalse(model.showsOnboarding)
        model.removeHost("a")
        assertTrue(model.hosts.isEmpty())
        assertTrue(model.showsOnboarding)
        assertNull(HostStore(context()).selectedKey)
        // The default is true, so this fails unless the flag was stored as false.
        assertFalse(prefs().getBoolean(AppModel.ONBOARDING_DONE_KEY, true))
    }

    @Test fun selectHostIgnoresUnknownKeysAndRestoresTheHostsWorkspace() {
        model.addHost(host("a"))
        model.addHost(host("b", port = 2))
        prefs().edit { putString(AppModel.workspaceKeyFor("a"), "ws-a") }
        // An unknown key leaves the selection on "b", the last added.
        model.selectHost("nope")
        assertEquals("b", model.hostKey)
        model.selectHost("a")
        assertEquals("a", model.hostKey)
        // Selecting "a" restores its saved workspace and empties the workspace list until a
        // refresh fills it.
        assertEquals("ws-a", model.workspaceId)
        assertTrue(model.workspaces.isEmpty())
        assertEquals("a", HostStore(context()).selectedKey)
    }

    @Test fun aHostNameIsTrimmedAndNeverBlankAndTheFontSizeStaysWithin9To24() {
        model.addHost(host("a"))
        model.renameHost("a", "  Desk ")
        // A blank name is ignored, so the trimmed "Desk" stays.
        model.renameHost("a", "   ")
        assertEquals("Desk", HostStore(context()).hosts().single().name)
        // 30 is clamped to 24 and 5 to 9, both in the model and in the preferences.
        model.updateTerminalFontSize(30f)
        assertEquals(24f, prefs().getFloat(AppModel.FONT_SIZE_KEY, 0f))
        model.updateTerminalFontSize(5f)
        assertEquals(9f, model.terminalFontSize)
        assertEquals(9f, prefs().getFloat(AppModel.FONT_SIZE_KEY, 0f))
    }

    @Test fun aRefreshOvertakenByAWorkspaceSwitchWritesNothing() {
        val host = StandInHost().start()
        // One latch per workspace id; any request whose target names that workspace waits on it
        // for up to ten seconds.
        val gates = mapOf("workspace-1" to CountDownLatch(1), "ws-2" to CountDownLatch(1))
        val workspaceCalls = AtomicInteger()
        val proxy = MockWebServer()
        proxy.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val target = request.target
                if (target.startsWith("/api/workspaces")) workspaceCalls.incrementAndGet()
                gates[target.substringAfter("workspace=", "")]?.await(10, TimeUnit.SECONDS)
                // Answers come from host.handle, given the method, target, Authorization header
                // and body, and are returned with their status and body.
                val answer = host.handle(request.method, target, request.headers["Authorization"], request.body?.utf8())
                return MockResponse.Builder().code(answer.status).body(answer.body).build()
            }
        }
        proxy.start()
        try {
            val paired = storePaired(host)
            // The only address is now the proxy, with no relay or lastUrl, so every request passes
            // through the gates.
            HostStore(context()).save(listOf(paired.copy(urls = listOf(proxy.url("/").toString().trimEnd('/')), relayUrl = null, lastUrl = null)))
            model.refreshAsync()
            // The refresh settles on workspace-1, and its later request stays blocked at that
            // gate.
            until { model.workspaceId == "workspace-1" }
            model.selectWorkspace("ws-2")
            gates.getValue("workspace-1").countDown()
            // Two /api/workspaces requests mean the switch's refresh has begun after workspace-1
            // was released; listing must still be null, so the older refresh wrote nothing.
            until { workspaceCalls.get() == 2 }
            assertNull(model.listing)
            gates.getValue("ws-2").countDown()
            // Releasing ws-2 lets the newer refresh write its listing, which belongs to ws-2.
            until { model.listing != null }
            assertEquals("ws-2", model.workspace?.id)
            assertTrue(model.listing.toString().contains("garden"))
        } finally {
            // finally closes the proxy and host even when an assert fails.
            proxy.close()
            host.close()
        }
    }
}
