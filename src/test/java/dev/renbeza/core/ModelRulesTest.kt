/*
 * Pins down pure rules of the model types with no network. It covers how SpaceListing orders and
 * flattens spaces, and how PairingCode and PairingLink normalize and validate pasted input. It
 * also covers how ServerAddress cleans a URL and builds HTTP and WebSocket URLs from it.
 */
package dev.renbeza.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelRulesTest {
    /**
     * Builds a SpaceSummary whose name equals its id, by default a childless folder, so the
     * asserts can compare ids alone.
     */
    private fun space(id: String, kind: SpaceKind = SpaceKind.folder, children: List<SpaceSummary> = emptyList()) =
        SpaceSummary(id = id, kind = kind, name = id, children = children)

    @Test fun spaceListingEntriesFollowTheOrderAndLeaveTheBrainOut() {
        val listing = SpaceListing(
            groups = listOf(SpaceGroup("a", "A", listOf(space("a1"))), SpaceGroup("b", "B")),
            ungrouped = listOf(space("brain", SpaceKind.brain), space("c", children = listOf(space("c1")))),
            order = listOf("b", "x", "b", "brain"),
        )
        // order is walked first: "b" is placed, "x" names nothing and is skipped, the second "b"
        // is not repeated, and "brain" stays out. Then "a" and "c", absent from order, follow in
        // listing order, groups first. Group entries get a "group:" prefix.
        assertEquals(listOf("group:b", "group:a", "c"), listing.entries.map { it.id })
        assertEquals("brain", listing.brain?.id)
        // allSpaces flattens group members and ungrouped spaces with their children, parents
        // before children, and leaves the brain out.
        assertEquals(listOf("a1", "c", "c1"), listing.allSpaces.map { it.id })
        assertEquals("brain:ws-2", SpaceSummary.brain("ws-2").id)
        // The brain id embeds the workspace id, except for "workspace-1", which gives plain
        // "brain".
        assertEquals("brain", SpaceSummary.brain("workspace-1").id)
    }

    @Test fun pairingCodesAreNormalizedAndChecked() {
        // normalize uppercases, drops dashes, spaces and tabs, and maps look-alikes: "oIL 0\t0"
        // gives o→0, I→1, L→1, then 0, 0, which is "01100".
        assertEquals("ABCDEFGH1J", PairingCode.normalize("abcde-fghij"))
        assertEquals("01100", PairingCode.normalize("oIL 0\t0"))
        assertTrue(PairingCode.isValid("ABCDEFGH1J"))
        // Nine characters fail, and so does a ten-character code ending in "U", so length alone
        // does not make a code valid.
        assertFalse(PairingCode.isValid("ABCDEFGH1"))
        assertFalse(PairingCode.isValid("ABCDEFGH1U"))
    }

    @Test fun pairingLinksParseWithDefaultsAndRejectOtherText() {
        // The link has outer spaces, percent-encoded values and an empty url. parse trims and
        // decodes it, drops the empty url, and keeps the others in order.
        val link = PairingLink.parse(" renbeza://pair?server=srv%201&code=abcde-fghij&url=http%3A%2F%2Fa%3A1&url=&url=http://b:2&key=K-y_&relay=http://r ")!!
        assertEquals("srv 1", link.serverId)
        // With no name parameter, the name falls back to the server id.
        assertEquals("srv 1", link.name)
        assertEquals("ABCDEFGH1J", link.code)
        assertEquals(listOf("http://a:1", "http://b:2"), link.urls)
        assertEquals("K-y_", link.publicKey)
        val host = link.host()
        assertEquals(listOf("http://a:1", "http://b:2"), host.candidates)
        assertTrue(host.canUseRelay)
        // Scheme and host match case-insensitively, and "+" stays a plus while %20 becomes a
        // space.
        assertEquals("A+B C", PairingLink.parse("RENBEZA://PAIR?server=s&name=A+B%20C&code=c")!!.name)
        // A missing server or code, another path, another scheme or plain text gives null rather
        // than an exception.
        assertNull(PairingLink.parse("renbeza://pair?code=abc"))
        assertNull(PairingLink.parse("renbeza://pair?server=s"))
        assertNull(PairingLink.parse("renbeza://open?server=s&code=c"))
        assertNull(PairingLink.parse("https://pair?server=s&code=c"))
        assertNull(PairingLink.parse("not a link"))
    }

    @Test fun serverAddressesNormalizeAndBuildUrls() {
        val address = ServerAddress(" HTTP://Box.local:8080// ")
        // Trimmed, scheme lowercased and trailing slashes dropped, while baseUrl keeps the host's
        // case; host itself is lowercased.
        assertEquals("http://Box.local:8080", address.baseUrl)
        assertEquals(ServerAddress("http://Box.local:8080"), address)
        assertEquals("box.local", address.host)
        // With no scheme given, http is assumed.
        assertEquals("http://10.0.0.2", ServerAddress("10.0.0.2").baseUrl)
        assertEquals("http://Box.local:8080/x?q=a%20b&k=%26%3D%2B", address.url("/x", mapOf("q" to "a b", "k" to "&=+")))
        // http becomes ws and https becomes wss, the pane id's slash is encoded, and cols and rows
        // go in the query. A Shell maps to a pane's shell path and an Agent to a conversation's
        // terminal path.
        assertEquals("ws://Box.local:8080/api/panes/p%2F1/shell?cols=80&rows=24", address.socketUrl(TerminalTarget.Shell("p/1"), 80, 24))
        assertEquals("wss://h/api/conversations/c/terminal?cols=1&rows=2", ServerAddress("https://h").socketUrl(TerminalTarget.Agent("c"), 1, 2))
        for (bad in listOf("ftp://h", "http://a b", "http://")) {
            // Each bad address must throw InvalidServerUrl from the constructor; any other outcome
            // fails with the address as the message.
            assertTrue(bad, runCatching { ServerAddress(bad) }.exceptionOrNull() is ApiException.InvalidServerUrl)
        }
    }
}
