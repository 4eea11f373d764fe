/*
 * STAND-IN for Termux's terminal session (com.termux.terminal), which no registry here serves;
 * not the real library. A small replacement with only what the app calls: it keeps the text a
 * remote terminal printed (carriage return, newline, backspace and tab applied; escape sequences
 * dropped, no colours or cursor addressing), hands typed input and the view's size to the
 * callbacks it was built with, and tells the view that shows it when the text changes.
 */
package com.termux.terminal

class TerminalSession(
    private val onWrite: (String) -> Unit,
    private val onResize: (cols: Int, rows: Int) -> Unit,
) {
    private val lines = mutableListOf(StringBuilder())
    private var column = 0
    /** An escape sequence cut off at the end of the last output, finished by the next. */
    private val pendingEscape = StringBuilder()

    /** Called on each change, by the view that shows this session. */
    var onChange: (() -> Unit)? = null

    /** The lines of output, oldest first. */
    val transcript: List<String> get() = lines.map { it.toString() }

    /** Output from the remote terminal. */
    fun append(text: String) {
        for (c in text) {
            if (pendingEscape.isNotEmpty()) {
                pendingEscape.append(c)
                if (escapeEnded()) pendingEscape.clear()
                continue
            }
            val line = lines.last()
            when (c) {
                '\u001B' -> pendingEscape.append(c)
                '\r' -> column = 0
                '\n' -> { lines += StringBuilder(); column = 0 }
                '\b' -> column = maxOf(0, column - 1)
                '\t' -> column = (column / 8 + 1) * 8
                else -> if (c >= ' ') {
                    while (line.length < column) line.append(' ')
                    if (column < line.length) line.setCharAt(column, c) else line.append(c)
                    column++
                }
            }
        }
        while (lines.size > MAX_LINES) lines.removeAt(0)
        onChange?.invoke()
    }

    /** Forgets all output, as before a fresh connection. */
    fun reset() {
        lines.clear()
        lines += StringBuilder()
        column = 0
        pendingEscape.clear()
        onChange?.invoke()
    }

    /** Input typed into the view. */
    fun write(data: String) = onWrite(data)

    /** The view's size in character cells. */
    fun updateSize(cols: Int, rows: Int) = onResize(cols, rows)

    private fun escapeEnded(): Boolean {
        val s = pendingEscape
        if (s.length < 2) return false
        return when (s[1]) {
            '[' -> s.length > 2 && s.last() in '@'..'~'
            ']' -> s.last() == '\u0007' || s.endsWith("\u001B\\")
            else -> true
        }
    }

    private companion object {
        const val MAX_LINES = 2000
    }
}
