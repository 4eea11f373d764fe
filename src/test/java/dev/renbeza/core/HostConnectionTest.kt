/*
 * Tests how HostConnection picks a transport for a paired host: it tries the host's addresses,
 * reports what it learned through onUpdate, and falls back to the relay when no address answers.
 * Each test pairs with a fresh StandInHost through Pairing.claim. It then builds a HostConnection
 * from a copy of that Host with chosen urls, lastUrl or relayUrl, and drives ApiClient or
 * TerminalConnection through it.
 */
package dev.renbeza.core

import dev.renbeza.core.relay.RelayTransport
import dev.renbeza.stub.StandInHost
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HostConnectionTest {
    private val host = StandInHost().start()
    /**
     * Binds a loopback ServerSocket to a free port (port 0), reads the port, and closes the socket
     * through use. The URL then names a port with no listener, so connecting to it is refused.
     */
    private val dead = "http://127.0.0.1:" + ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

    @After fun stop() = host.close()

    /**
     * Each call claims the host's pairing code again, so every test starts from a Host with a
     * valid token.
     */
    private fun paired() = runBlocking { Pairing.claim(host.baseUrl, host.code, "phone") }

    @Test fun takesTheLiveOfADeadAndALiveAddress() = runBlocking {
        val learned = mutableListOf<Host>()
        // The dead address is both lastUrl and first in urls, so the connection has to move past a
        // refused address to reach the live one.
        val connection = HostConnection(paired().copy(urls = listOf(dead, host.baseUrl), lastUrl = dead), onUpdate = { learned += it })
        val transport = connection.transport()
        assertEquals(host.baseUrl, (transport as DirectTransport).server.baseUrl)
        // single() fails unless onUpdate fired exactly once, and that one update must carry the
        // live address as lastUrl.
        assertEquals(host.baseUrl, learned.single().lastUrl)
        assertEquals("Home", ApiClient(connection).workspaces().first().name)
    }

    @Test fun learnsTheHostsIdentityWhenDialledByAddress() = runBlocking {
        val token = paired().token
        var learned: Host? = null
        // The id is empty and the name is only the IP, as for a host added by address; the token
        // is its only credential.
        val connection = HostConnection(Host(id = "", name = "127.0.0.1", urls = listOf(host.baseUrl), token = token), onUpdate = { learned = it })
        connection.transport()
        // Dialling the address must fill in the host's id and relay public key, and with these,
        // connection.host can use the relay.
        assertEquals("standin-1", learned?.id)
        assertEquals(host.relayKeys.publicKeyBase64Url, learned?.publicKey)
        assertTrue(connection.host.canUseRelay)
    }

    @Test fun carriesTheApiAndATerminalThroughTheRelayWhenNoAddressAnswers() = runBlocking {
        // The only address is dead and lastUrl is null, so the relay URL is the one route left.
        val connection = HostConnection(paired().copy(urls = listOf(dead), lastUrl = null, relayUrl = host.baseUrl + "/"))
        assertTrue(connection.transport() is RelayTransport)
        val api = ApiClient(connection)
        assertEquals("sp-web", api.tabs("sp-web").first().spaceId)
        api.input("conv-perm", "yes")
        assertTrue("input conv-perm: yes (submitted)" in host.received)

        val output = LinkedBlockingQueue<String>()
        val terminal = TerminalConnection(connection, TerminalTarget.Shell("pane-5a"))
        terminal.listener = object : TerminalConnection.Listener {
            override fun onOutput(text: String) { output += text }
        }
        terminal.connect()
        // Output arrives on another thread, so a blocking queue polled for up to ten seconds waits
        // for it; the first chunk is the shell's banner.
        assertTrue(output.poll(10, TimeUnit.SECONDS)!!.startsWith("stand-in shell"))
        terminal.send("ls")
        // The echoed "ls" shows input reached the shell through the relay and the reply came back.
        assertEquals("ls", output.poll(10, TimeUnit.SECONDS))
        terminal.close()
        connection.close()
    }
}
