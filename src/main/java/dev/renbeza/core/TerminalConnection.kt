/*
 * Keeps one terminal session bound to a remote socket: open resolves a transport (inline when
 * cached, otherwise on the selector pool), attach opens the socket with a SocketListener tied to
 * one generation, and that listener feeds output, opens and drops back in. dropped either ends the
 * session or schedules open(retryOf) on the scheduler after a backoff. The generation, closed
 * flag, socket, attempt and retry handle are touched only under lock, while listener callbacks run
 * outside it.
 */
package dev.renbeza.core

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

import kotlinx.coroutines.runBlocking

import okhttp3.OkHttpClient

/**
 * A live terminal session over a transport socket.
 *
 * **Hold-it-open.** [connect] never throws and never leaves the screen stuck:
 * a dropped or failed connection is abandoned and reopened with a linear
 * backoff capped at five [backoffUnitMillis]. A clean close (1000) or a 4404
 * close (terminal not found) stops retrying and ends the session instead.
 *
 * Every open bumps a generation. Callbacks from superseded sockets (after a
 * reopen or [close]) compare their captured generation and no-op, so a late
 * failure can never clobber. All state is guarded by [lock].
 */
class TerminalConnection(
    private val link: HostLink,
    private val target: TerminalTarget,
    private var cols: Int = 80,
    private var rows: Int = 24,
) {
    /** Convenience for a fixed host. */
    constructor(
        server: ServerAddress,
        target: TerminalTarget,
        cols: Int = 80,
        rows: Int = 24,
        client: OkHttpClient = ApiClient.defaultHttpClient(),
    ) : this(FixedLink(DirectTransport(server, client)), target, cols, rows)
    /**
     * Where the socket is, so the view can label the session honestly. Beyond
     * Connecting/Open it reports the transient [Retrying] gap (while a drop is
     * being healed) and the terminal [Ended] outcome (clean exit, a missing
     * terminal, or a rejected token).
     */
    sealed class State {
        data object Connecting : State()
        data object Open : State()
        /** A connection dropped; reopening in the background with backoff. */
        data class Retrying(val reason: String) : State()
        /** Terminal: the process ended, the terminal is gone, or the token was rejected. No more retries. */
        data class Ended(val reason: String, val unauthorized: Boolean = false) : State()
    }

    interface Listener {
        /** Output bytes as UTF-8 text. Append to whatever renderer you have. */
        fun onOutput(text: String) {}

        /** State transition. */
        fun onState(state: State) {}

        /**
         * A new socket is about to be opened; clear the renderer so output
         * isn't doubled up. Fired before the new socket opens.
         */
        fun onReset() {}
    }

    @Volatile
    var listener: Listener? = null

    private val lock = Any()

    private var socket: TransportSocket? = null
    private var generation = 0
    private var closed = false
    private var attempt = 0
    private var retry: ScheduledFuture<*>? = null

    /** Base backoff delay. */
    internal var backoffUnitMillis = 1_000L

    /**
     * Open the terminal's live socket. Uses the link's cached transport when
     * there is one; otherwise resolves it on the selector pool so the caller
     * stays free.
     */
    fun connect() {
        open(retryOf = null)
    }

    /**
     * Fresh connects and scheduled reopens both land here; each call that passes the guard drops
     * the old socket and any pending retry, then takes a new generation.
     */
    internal fun open(retryOf: Int?) {
        val gen: Int
        val path: String
        synchronized(lock) {
            // A scheduled reopen is only valid for the generation that
            // scheduled it; a failure from a newer socket must not revive
            // the old one.
            if (retryOf != null && (retryOf != generation || closed)) return
            // Cleared so that connect after close starts the session again; a scheduled reopen
            // can't reach this line once closed.
            closed = false
            generation++
            gen = generation
            retry?.cancel(false)
            retry = null
            // The old socket is sent 1001 going-away, or cancelled if close is refused; its
            // listener keeps the old generation, so anything it reports later is ignored.
            socket?.let { if (!it.close(GOING_AWAY, "")) it.cancel() }
            socket = null
            path = target.socketPath(cols, rows)
        }
        // Emitted outside the lock so listener code may call back in; onReset always runs before
        // attach, so the new socket's output lands on a cleared renderer.
        emit(State.Connecting)
        listener?.onReset()
        // Hot path: a cached transport attaches inline. Only when it's cold do
        // we hop to the selector, since resolving it blocks.
        link.cachedTransport?.let {
            attach(gen, it, path)
            return
        }
        // A resolve failure counts as a drop with no close code, so it backs off and retries.
        selector.execute {
            val transport = try {
                runBlocking { link.transport() }
            } catch (e: Exception) {
                dropped(gen, code = null, reason = e.message ?: "Can't reach the host")
                return@execute
            }
            // If connect, close or a retry ran during the resolve, this transport belongs to a
            // dead generation.
            if (!isCurrent(gen)) return@execute
            attach(gen, transport, path)
        }
    }

    /**
     * The socket opens outside the lock, so a racing close or reopen is caught afterwards and the
     * untracked socket is cancelled.
     */
    private fun attach(gen: Int, transport: HostTransport, path: String) {
        val ws = transport.openSocket(path, link.authHeaders, SocketListener(gen, transport))
        synchronized(lock) {
            if (gen != generation || closed) ws.cancel() else socket = ws
        }
    }

    /** Stop the socket and cancel any pending reconnect. Safe to call twice. */
    fun close() {
        // Bumping the generation makes every listener, selector task and scheduled retry in flight
        // see itself as stale.
        synchronized(lock) {
            closed = true
            generation++ // invalidate every in-flight callback
            retry?.cancel(false)
            retry = null
            socket?.let { if (!it.close(GOING_AWAY, "")) it.cancel() }
            socket = null
        }
    }

    /** One line of input. A trailing newline is the frontend's call, not ours. */
    fun send(text: String) {
        if (text.isEmpty()) return
        write(TerminalClientMessage.Input(text))
    }

    /** A named key, e.g. an ESC, a tab, or an arrow. */
    fun send(key: TerminalKey) = send(key.sequence)

    /** Resize the remote PTY. No-op until the geometry actually changes. */
    fun resize(cols: Int, rows: Int) {
        if (cols <= 0 || rows <= 0) return
        // Only the caller that actually changes the geometry sends a Resize; with no socket the
        // size is still stored and used for the next open's path.
        val changed = synchronized(lock) {
            if (this.cols == cols && this.rows == rows) false
            else {
                this.cols = cols
                this.rows = rows
                true
            }
        }
        if (changed) write(TerminalClientMessage.Resize(cols, rows))
    }

    private fun write(message: TerminalClientMessage) {
        // With no socket (connecting, retrying, ended or closed) the message is dropped, not
        // queued.
        val ws = synchronized(lock) { socket } ?: return
        ws.send(message.encoded())
    }

    internal val currentGeneration: Int
        get() = synchronized(lock) { generation }

    // Socket callbacks: generation-guarded.

    private fun isCurrent(gen: Int) = synchronized(lock) { gen == generation && !closed }

    private fun emit(state: State) {
        listener?.onState(state)
    }

    /**
     * Codes 1000 and 4404 end the session; everything else, including null from a failed resolve
     * or handshake, retries. Each branch rechecks the generation under the lock so only the
     * current socket counts.
     */
    private fun dropped(gen: Int, code: Int?, reason: String) {
        // Clean exit or vanished terminal: stop retrying, end the session.
        if (code == NORMAL || code == NOT_FOUND) {
            synchronized(lock) {
                if (gen != generation || closed) return
                socket = null
            }
            // onClosing passes an empty reason for these two codes so this per-code default
            // applies.
            emit(
                State.Ended(
                    reason.ifEmpty { if (code == NORMAL) "Process exited" else "Terminal not found" },
                ),
            )
            return
        }
        // Schedule a backoff retry while we still can. Computed under the lock
        // so `attempt` advances correctly against a concurrent reset on open.
        val delay: Long
        synchronized(lock) {
            if (gen != generation || closed) return
            socket = null
            attempt += 1
            // Linear, capped at five units: with 1000 ms, attempts 1, 2 and 3 wait 1000, 2000 and
            // 3000 ms, and attempt 6 onward waits 5000 ms. attempt only returns to 0 in onOpen, so
            // failed reopens keep climbing.
            delay = min(attempt * backoffUnitMillis, 5 * backoffUnitMillis)
        }
        emit(State.Retrying(reason))
        // A close or connect may run during the Retrying callback; rechecking stops a retry being
        // scheduled for a gone generation, and open's own guard drops it if something newer opens
        // before it fires.
        synchronized(lock) {
            if (gen != generation || closed) return
            retry =
                scheduler.schedule(
                    Runnable { open(retryOf = gen) },
                    delay,
                    TimeUnit.MILLISECONDS,
                )
        }
    }

    /**
     * One per socket; the transport is kept so a handshake failure evicts exactly the route that
     * failed.
     */
    private inner class SocketListener(
        private val gen: Int,
        private val transport: HostTransport,
    ) : TransportSocket.Listener {
        // The socket can report both a close and a failure for the same
        // connection. Ship one drop, not two.
        private val done = AtomicBoolean(false)

        override fun onOpen() {
            if (!isCurrent(gen)) return
            // Only a successful open resets the backoff, so the next drop waits one unit.
            synchronized(lock) { attempt = 0 } // a healthy open resets the backoff
            emit(State.Open)
        }

        override fun onText(text: String) = output(text)

        override fun onBinary(bytes: ByteArray) =
            output(String(bytes, Charsets.UTF_8))

        private fun output(text: String) {
            // Drop late output from a superseded socket instead of painting
            // it onto the fresh one.
            if (text.isEmpty() || !isCurrent(gen)) return
            listener?.onOutput(text)
        }

        override fun onClosing(code: Int, reason: String) {
            if (done.compareAndSet(false, true)) {
                dropped(
                    gen,
                    code,
                    reason.ifEmpty {
                        // Other codes get a reason naming the code, e.g. "Connection closed
                        // (1006)"; 1000 and 4404 stay empty so dropped supplies its default.
                        if (code == NORMAL || code == NOT_FOUND) "" else "Connection closed ($code)"
                    },
                )
            }
        }

        override fun onClosed(code: Int, reason: String) {
            // done lets whichever of onClosing, onClosed and onFailure arrives first be the only
            // one that reaches dropped.
            if (done.compareAndSet(false, true)) dropped(gen, code, reason)
        }

        override fun onFailure(message: String, status: Int?) {
            if (!done.compareAndSet(false, true)) return
            // 401 from the upgrade = bad/expired token. Hard fail, no retry.
            if (status == UNAUTHORIZED) {
                // A 401 ends the session with unauthorized set and schedules no retry; a
                // superseded socket's 401 is ignored.
                synchronized(lock) {
                    if (gen != generation || closed) return
                    socket = null
                }
                emit(
                    State.Ended(ApiException.Unauthorized().message ?: "Unauthorized", unauthorized = true),
                )
                return
            }
            // A handshake failure (no framework status) may be a dead cached
            // route. Evict so the reconnect re-resolves a fresh URL.
            if (status == null) link.transportFailed(transport)
            dropped(gen, null, message)
        }
    }

    /**
     * Both executors are shared by every connection and run daemon threads, so they never keep the
     * process alive.
     */
    private companion object {
        private const val NORMAL = 1000
        private const val NOT_FOUND = 4404
        private const val UNAUTHORIZED = 401 // also the HTTP status on the upgrade
        private const val GOING_AWAY = 1001

        /** Shared pool for blocking resolves off the UI thread. */
        val selector: ExecutorService = Executors.newCachedThreadPool { r ->
            Thread(r, "renbeza-terminal-connect").apply { isDaemon = true }
        }

        /** One-shot reconnect delays. */
        val scheduler: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "renbeza-terminal-retry").apply { isDaemon = true }
            }
    }
}
