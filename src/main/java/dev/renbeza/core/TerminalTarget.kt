/*
 * Maps a pane to the socket endpoint it attaches to. An agent target builds the conversation
 * terminal path and a shell target builds the pane shell path, and socketPath appends the terminal
 * size as cols and rows query params.
 */
package dev.renbeza.core

/**
 * What a terminal socket attaches to.
 */
sealed class TerminalTarget {
    /** Agent terminal: `/api/conversations/:id/terminal`. */
    data class Agent(val conversationId: String) : TerminalTarget()

    /** Plain shell pane: `/api/panes/:id/shell`. */
    data class Shell(val paneId: String) : TerminalTarget()

    /** The socket path for this target. */
    val path: String
        get() = when (this) {
            is Agent -> "/api/conversations/${segment(conversationId)}/terminal"
            is Shell -> "/api/panes/${segment(paneId)}/shell"
        }

    /** [path] with the given terminal size in query params. */
    fun socketPath(cols: Int, rows: Int): String = "$path?cols=$cols&rows=$rows"

    /**
     * The conversation id takes precedence over the pane id, so a pane that carries both always
     * attaches to the agent terminal.
     */
    companion object {
        /** A pane with a conversation id resolves to its agent; otherwise a shell. */
        fun of(pane: PaneSummary): TerminalTarget =
            if (pane.conversationId != null) Agent(pane.conversationId) else Shell(pane.id)
    }
}
