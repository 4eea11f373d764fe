/*
 * Maps named keys to the raw sequences a terminal expects and derives Ctrl+letter codes;
 * TerminalConnection.send(key) forwards a key's sequence as ordinary input text.
 */
package dev.renbeza.core

/**
 * Named control keys. They travel as their raw control/escape sequences, the
 * same sequences an xterm sends.
 */
enum class TerminalKey(val sequence: String) {
    escape("\u001B"),
    tab("\t"),
    enter("\r"),
    /** INTR, interrupts the foreground process. */
    ctrlC("\u0003"),
    /** EOF. */
    ctrlD("\u0004"),
    /** SUSP, suspends the foreground process. */
    ctrlZ("\u001A"),
    /** Form feed; most TUIs treat it as a redraw. */
    ctrlL("\u000C"),
    /** Readline reverse history search. */
    ctrlR("\u0012"),
    up("\u001B[A"),
    down("\u001B[B"),
    left("\u001B[D"),
    right("\u001B[C"),
    /** CSI Z, the xterm shift-tab sequence. */
    shiftTab("\u001B[Z"),
    backspace("\u007F");

    companion object {
        /**
         * Control sequence for `Ctrl+<letter>`: the letter's low five bits.
         * Null for anything that isn't an ASCII letter.
         */
        fun control(c: Char): String? {
            // Case is folded first, so 'C' and 'c' both give code 3, the same sequence as ctrlC,
            // and 'z' gives 26, matching ctrlZ.
            val lower = c.lowercaseChar()
            if (lower !in 'a'..'z') return null
            val code = lower.code - 'a'.code + 1
            return code.toChar().toString()
        }
    }
}
