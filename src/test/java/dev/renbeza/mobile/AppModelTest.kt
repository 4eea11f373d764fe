package dev.renbeza.mobile

import android.content.Context
import androidx.core.content.edit
import dev.renbeza.core.Host
import dev.renbeza.mobile.hosts.HostStore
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

    private val model by lazy { AppModel(RuntimeEnvironment.getApplication()) }

    /** A host at a closed port, so the refreshes that selecting it starts fail at once. */
    private fun host(id: String, port: Int = 9, token: String = "t-$id") =
        Host(id = id, name = id.ifEmpty { "box" }, urls = listOf("http://127.0.0.1:$port"), token = token)

    @Test fun addHostReplacesTheSameMachineAndSelectsIt() {
        model.addHost(host("", port = 1))
        model.addHost(host("x", port = 2))
        model.addHost(host("a", port = 1))
        assertEquals(listOf("x", "a"), model.hosts.map { it.id })
        assertEquals("a", model.hostKey)
        assertEquals(listOf("x", "a"), HostStore(context()).hosts().map { it.id })
        assertEquals("a", HostStore(context()).selectedKey)
        model.addHost(host("x", port = 2, token = "again"))
        assertEquals(listOf("a", "x"), model.hosts.map { it.id })
        assertEquals("again", model.host?.token)
    }

    @Test fun learnedKeepsTheTokenMovesTheSelectionAndRefusesATakenKey() {
        val byAddress = host("")
        model.addHost(byAddress)
        model.learned(HostStore.keyOf(byAddress), byAddress.copy(id = "srv", name = "Box", token = null))
        assertEquals("t-", model.hosts.single().token)
        assertEquals("srv", model.hostKey)
        assertEquals("srv", HostStore(context()).selectedKey)
        model.addHost(host("other", port = 2))
        model.learned("srv", host("other", port = 3))
        model.learned("gone", host("new"))
        assertEquals(listOf("srv", "other"), model.hosts.map { it.id })
        assertEquals("other", model.hostKey)
    }

    @Test fun removeHostSelectsTheNextAndTheLastBringsTheTourBack() {
        model.addHost(host("a"))
        model.addHost(host("b", port = 2))
        model.finishOnboarding()
        model.removeHost("b")
        assertEquals("a", model.hostKey)
        assertFalse(model.showsOnboarding)
        model.removeHost("a")
        assertTrue(model.hosts.isEmpty())
        assertTrue(model.showsOnboarding)
        assertNull(HostStore(context()).selectedKey)
        assertFalse(context().getSharedPreferences(AppModel.PREFS, Context.MODE_PRIVATE).getBoolean(AppModel.ONBOARDING_DONE_KEY, true))
    }

    @Test fun selectHostIgnoresUnknownKeysAndRestoresTheHostsWorkspace() {
        model.addHost(host("a"))
        model.addHost(host("b", port = 2))
        context().getSharedPreferences(AppModel.PREFS, Context.MODE_PRIVATE).edit { putString(AppModel.workspaceKeyFor("a"), "ws-a") }
        model.selectHost("nope")
        assertEquals("b", model.hostKey)
        model.selectHost("a")
        assertEquals("a", model.hostKey)
        assertEquals("ws-a", model.workspaceId)
        assertTrue(model.workspaces.isEmpty())
        assertEquals("a", HostStore(context()).selectedKey)
    }
}
