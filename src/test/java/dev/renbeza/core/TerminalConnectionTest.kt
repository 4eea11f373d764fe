/*
 * Exercises TerminalConnection over a direct transport against a StandInHost. It covers output,
 * keys, resize and process exit, a reconnect after a dropped socket, and retry timing with
 * backoff. The terminal helper wraps the transport to record every socket it opens. The listener
 * pushes output strings and states into one queue, which next() drains by type.
 */
package dev.renbeza.core

import dev.renbeza.stub.StandInHost
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TerminalConnectionTest {
    private val host = StandInHost().start()
    private val events = LinkedBlockingQueue<Any>()
    /**
     * Each socket the terminal opens, in order; tests cancel the last one to drop the connection
     * and count how many were opened.
     */
    private val sockets = mutableListOf<TransportSocket>()

    @After fun stop() = host.close()

    /** A terminal on the stand-in over a direct transport that lets the test see its sockets. */
    private fun terminal(target: TerminalTarget): TerminalConnection {
        val paired = runBlocking { Pairing.claim(host.baseUrl, host.code, "phone") }
        val direct = DirectTransport(ServerAddress(host.baseUrl), ApiClient.defaultHttpClient())
        // Class delegation forwards every HostTransport member to direct and overrides only
        // openSocket, to record the socket before returning it.
        val watched = object : HostTransport by direct {
            override fun openSocket(path: String, headers: Map<String, String>, listener: TransportSocket.Listener) =
                direct.openSocket(path, headers, listener).also { sockets += it }
        }
        return TerminalConnection(FixedLink(watched, paired.token), target).apply {
            // A 50 ms backoff unit keeps retry waits short; one test raises it to 100 to measure
            // the gaps.
            backoffUnitMillis = 50
            listener = object : TerminalConnection.Listener {
                override fun onOutput(text: String) { events += text }
                override fun onState(state: TerminalConnection.State) { events += state }
            }
        }
    }

    private inline fun <reified T> next(): T {
        while (true) {
            // Events of other types are consumed and discarded while waiting. If nothing arrives
            // within ten seconds, it throws an AssertionError naming the wanted type.
            val event = events.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no ${T::class.simpleName}")
            if (event is T) return event
        }
    }

    @Test fun showsOutputTakesResizeAndEndsOnAProcessExit() {
        val terminal = terminal(TerminalTarget.Agent("conv-work"))
        terminal.connect()
        assertTrue(next<String>().startsWith("stand-in agent Fix the build"))
        // Comparing pane-and-size pairs shows both values on failure; connecting already reported
        // 80 by 24 for the agent's pane.
        assertEquals("pane-2a" to (80 to 24), "pane-2a" to host.resizes["pane-2a"])
        terminal.send(TerminalKey.up)
        // TerminalKey.up goes out as the ANSI up-arrow escape, which the shell echoes.
        assertEquals("\u001B[A", next<String>())
        terminal.resize(100, 30)
        terminal.send("exit\r")
        assertEquals(TerminalConnection.State.Ended("Process exited"), next<TerminalConnection.State.Ended>())
        // Checked only after Ended, so the resize sent before "exit" has surely reached the host.
        assertEquals(100 to 30, host.resizes["pane-2a"])
    }

    @Test fun aDroppedConnectionIsRetriedAndComesBack() {
        val terminal = terminal(TerminalTarget.Shell("pane-5a"))
        terminal.connect()
        next<TerminalConnection.State.Open>()
        // Cancelling the socket drops it without closing the terminal, so the connection must
        // treat it as lost and retry.
        sockets.last().cancel()
        next<TerminalConnection.State.Retrying>()
        next<TerminalConnection.State.Open>()
        // Exactly two sockets: the first and one reconnection.
        assertEquals(2, sockets.size)
        terminal.send("again")
        // Banner lines from both sessions are skipped to reach the echo.
        assertEquals("again", generateSequence { next<String>() }.first { !it.startsWith("stand-in") })
        terminal.close()
    }

    @Test fun aReconnectLeavesTheOldSocketBehindAndRetriesBackOffUntilAnOpenResetsThem() {
        val terminal = terminal(TerminalTarget.Shell("pane-5a"))
        terminal.backoffUnitMillis = 100
        terminal.connect()
        next<TerminalConnection.State.Open>()
        // A second connect while open opens a new socket; the pause that follows checks that the
        // old socket closing causes no Retrying.
        terminal.connect()
        next<TerminalConnection.State.Open>()
        Thread.sleep(300)
        assertTrue(events.none { it is TerminalConnection.State.Retrying })
        val port = URI(host.baseUrl).port
        host.close()
        // Takes the time of four consecutive Retrying states and the three gaps between them.
        val gaps = (1..4).map { next<TerminalConnection.State.Retrying>(); System.nanoTime() / 1_000_000 }.zipWithNext { a, b -> b - a }
        // With a 100 ms unit, the second and third gaps must reach about 200 and 300 ms, a little
        // under to allow timer slack, so the wait grows with each failure.
        assertTrue("$gaps", gaps[1] >= 190 && gaps[2] >= 290)
        // Restarting on the same port lets the next retry open.
        host.start(port)
        next<TerminalConnection.State.Open>()
        host.close()
        next<TerminalConnection.State.Retrying>()
        val dropped = System.nanoTime() / 1_000_000
        next<TerminalConnection.State.Retrying>()
        // A second retry within 400 ms of the drop shows the Open reset the backoff instead of
        // letting it keep growing.
        assertTrue(System.nanoTime() / 1_000_000 - dropped < 400)
        terminal.close()
    }
}
