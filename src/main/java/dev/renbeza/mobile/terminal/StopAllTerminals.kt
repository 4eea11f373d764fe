/*
 * On disposal, stops every terminal still in the map. The map entries themselves are left in
 * place.
 */
package dev.renbeza.mobile.terminal

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class StopAllTerminals(private val terminals: SnapshotStateMap<String, RemoteTerminal>) :
    DisposableEffectResult {
    override fun dispose() = terminals.values.forEach { it.stop() }
}
