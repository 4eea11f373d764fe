package dev.renbeza.core

import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AlertsTest {
    private fun conversation(
        id: String,
        activity: AgentActivity = AgentActivity.idle,
        at: Double = 0.0,
        tab: String? = null,
        waiting: Boolean = false,
        seen: Boolean = false,
    ) = ConversationSummary(
        id = id, seat = "agent", spaceId = "s", title = id, activity = activity, lastActivityAt = at,
        tab = tab?.let { ConversationTabRef(it, 1, it) }, waiting = if (waiting) JsonObject(emptyMap()) else null, seen = seen,
    )

    @Test fun clockTimesAndQuietHours() {
        assertEquals(545, AgentAlerts.minuteOfDay("9:05"))
        assertNull(AgentAlerts.minuteOfDay("24:00"))
        assertNull(AgentAlerts.minuteOfDay("7:60"))
        assertNull(AgentAlerts.minuteOfDay("noon"))
        val overnight = AgentAlerts.Settings(quietOn = true, quietStart = "22:00", quietEnd = "08:00")
        assertTrue(AgentAlerts.inQuietHours(overnight, 23 * 60))
        assertTrue(AgentAlerts.inQuietHours(overnight, 5 * 60))
        assertFalse(AgentAlerts.inQuietHours(overnight, 8 * 60))
        assertFalse(AgentAlerts.inQuietHours(overnight, 12 * 60))
        val daytime = overnight.copy(quietStart = "09:00", quietEnd = "17:00")
        assertTrue(AgentAlerts.inQuietHours(daytime, 12 * 60))
        assertFalse(AgentAlerts.inQuietHours(daytime, 20 * 60))
        assertFalse(AgentAlerts.inQuietHours(overnight.copy(quietOn = false), 23 * 60))
        assertFalse(AgentAlerts.inQuietHours(overnight.copy(quietEnd = "later"), 23 * 60))
    }

    @Test fun allowsChecksKindQuietHoursMutesAndTheTabOnScreen() {
        val blocked = conversation("a", AgentActivity.blocked, tab = "t1")
        val settings = AgentAlerts.Settings()
        assertTrue(AgentAlerts.allows(AgentAlerts.Kind.NeedsYou, blocked, settings, 600, "t2"))
        assertFalse(AgentAlerts.allows(AgentAlerts.Kind.NeedsYou, blocked, settings.copy(needsYou = false), 600, null))
        assertTrue(AgentAlerts.allows(AgentAlerts.Kind.Finished, blocked, settings.copy(needsYou = false), 600, null))
        assertFalse(AgentAlerts.allows(AgentAlerts.Kind.Finished, blocked, settings.copy(finished = false), 600, null))
        assertFalse(AgentAlerts.allows(AgentAlerts.Kind.NeedsYou, blocked, settings.copy(quietOn = true), 23 * 60, null))
        assertFalse(AgentAlerts.allows(AgentAlerts.Kind.NeedsYou, blocked, settings.copy(muted = setOf("a")), 600, null))
        assertFalse(AgentAlerts.allows(AgentAlerts.Kind.NeedsYou, blocked, settings, 600, "t1"))
    }

    @Test fun finishedAgentsAreThoseThatWereBusyAndAreNowIdleUnansweredAndUnseen() {
        val before = listOf(conversation("a", AgentActivity.working), conversation("b", AgentActivity.blocked), conversation("c"))
        val busy = AgentAlerts.decode(AgentAlerts.encode(AgentAlerts.busyNow(before)))
        assertEquals(setOf("a", "b"), busy)
        val after = listOf(conversation("a"), conversation("b", waiting = true), conversation("c"), conversation("d", seen = true))
        assertEquals(listOf("a"), AgentAlerts.finished(after, busy).map { it.id })
        assertEquals(emptyList<String>(), AgentAlerts.finished(listOf(conversation("a", seen = true)), busy).map { it.id })
        assertEquals(setOf("x", "y"), AgentAlerts.decode(",x,,y,x"))
        assertEquals(emptySet<String>(), AgentAlerts.decode(null))
    }

    @Test fun blockedAlertsFireOnceAndAgainOnlyAfterNewActivity() {
        val first = BlockedAgentAlerts.diff(listOf(conversation("a", AgentActivity.blocked, 100.5), conversation("b", AgentActivity.working)), emptyMap())
        assertEquals(listOf("a"), first.notify.map { it.id })
        val remembered = BlockedAgentAlerts.decode(BlockedAgentAlerts.encode(first.remembered))
        assertEquals(mapOf("a" to 100.5), remembered)
        val same = BlockedAgentAlerts.diff(listOf(conversation("a", AgentActivity.blocked, 100.5)), remembered)
        assertTrue(same.notify.isEmpty())
        val newer = BlockedAgentAlerts.diff(listOf(conversation("a", AgentActivity.blocked, 130.0)), remembered)
        assertEquals(listOf("a"), newer.notify.map { it.id })
        val resolved = BlockedAgentAlerts.diff(listOf(conversation("a", AgentActivity.working)), mapOf("a" to 100.0, "gone" to 5.0))
        assertEquals(setOf("a", "gone"), resolved.resolved)
        assertTrue(resolved.remembered.isEmpty())
        assertEquals(mapOf("a=b" to 7.0), BlockedAgentAlerts.decode("abc,=5,a=b=7,x=notanumber"))
    }
}
