/*
 * Disposable effect result that releases the global on-screen tab marker. The equality check keeps
 * a newer screen's claim from being wiped.
 */
package dev.renbeza.mobile.terminal

import androidx.compose.runtime.DisposableEffectResult
import dev.renbeza.mobile.notifications.BlockedAgentNotifications

internal class ClearOnScreenTab(private val tabId: String) : DisposableEffectResult {
    override fun dispose() {
        // Clear on composition exit, but only while the marker still names this tab.
        if (BlockedAgentNotifications.onScreenTab == tabId) {
            BlockedAgentNotifications.onScreenTab = null
        }
    }
}
