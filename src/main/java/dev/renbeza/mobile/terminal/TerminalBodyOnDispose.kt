/*
 * Stops the bound remote terminal when its composable effect is disposed.
 */
package dev.renbeza.mobile.terminal

import androidx.compose.runtime.DisposableEffectResult

internal class TerminalBodyOnDispose(private val terminal: RemoteTerminal) : DisposableEffectResult {
    override fun dispose() = terminal.stop()
}
