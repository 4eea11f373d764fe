/*
 * One pane's live terminal: a TerminalConnection to the pane's socket feeding a TerminalSession
 * that the surface's view shows. Output, state and resets arrive on socket threads and are posted
 * to the main thread; typed text, keys and the view's size go back through the connection. The
 * connection opens when a view attaches and closes on stop, so a terminal shown again reconnects.
 */
package dev.renbeza.mobile.terminal

import android.os.Handler
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.termux.terminal.TerminalSession
import com.termux.view.TerminalView
import dev.renbeza.core.HostLink
import dev.renbeza.core.TerminalConnection
import dev.renbeza.core.TerminalKey
import dev.renbeza.core.TerminalTarget

class RemoteTerminal(link: HostLink, val target: TerminalTarget, private val main: Handler) {
    private val connection = TerminalConnection(link, target)
    private var view: TerminalView? = null
    private var running = false

    var state by mutableStateOf<TerminalConnection.State>(TerminalConnection.State.Connecting)
        private set

    /** The key bar's ctrl key: armed until the next key. */
    var ctrlLatched by mutableStateOf(false)

    val session = TerminalSession(onWrite = ::send, onResize = { cols, rows -> connection.resize(cols, rows) })

    init {
        connection.listener = object : TerminalConnection.Listener {
            override fun onOutput(text: String) {
                main.post { session.append(text) }
            }

            override fun onState(state: TerminalConnection.State) {
                main.post { this@RemoteTerminal.state = state }
            }

            override fun onReset() {
                main.post { session.reset() }
            }
        }
    }

    fun attach(view: TerminalView) {
        this.view = view
        if (!running) reconnect()
    }

    fun detach(view: TerminalView) {
        if (this.view === view) this.view = null
    }

    fun focusView() {
        view?.requestFocus()
    }

    fun send(text: String) = connection.send(text)

    fun send(key: TerminalKey) = connection.send(key)

    /** A new socket; the old one, if any, is closed. */
    fun reconnect() {
        running = true
        connection.connect()
    }

    fun stop() {
        running = false
        connection.close()
    }
}
