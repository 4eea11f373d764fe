/*
 * The app's start. It shows RenbezaRoot in the app theme and hands it what an intent carries: a
 * pairing link (a VIEW intent with a renbeza://pair link) or the extras a notification puts on its
 * open intent (host, tab, pane), as a DeepLink. onNewIntent delivers both while the app runs. It
 * also keeps the periodic notification check scheduled for users who turned it on.
 */
package dev.renbeza.mobile

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.renbeza.mobile.notifications.BlockedAgentNotifications
import dev.renbeza.mobile.ui.navigation.DeepLink
import dev.renbeza.mobile.ui.navigation.RenbezaRoot
import dev.renbeza.mobile.ui.theme.RenbezaTheme

class MainActivity : ComponentActivity() {
    private var deepLink by mutableStateOf<DeepLink?>(null)
    private var pairingLink by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        BlockedAgentNotifications.ensureScheduled(this)
        // A recreated activity already handed its intent on.
        if (savedInstanceState == null) take(intent)
        setContent {
            RenbezaTheme {
                RenbezaRoot(
                    deepLink = deepLink,
                    onDeepLinkHandled = { deepLink = null },
                    pairingLink = pairingLink,
                    onPairingLinkHandled = { pairingLink = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        take(intent)
    }

    private fun take(intent: Intent) {
        if (intent.action == Intent.ACTION_VIEW) {
            pairingLink = intent.dataString
            return
        }
        val hostKey = intent.getStringExtra(BlockedAgentNotifications.EXTRA_HOST_KEY) ?: return
        deepLink = DeepLink(
            tabId = intent.getStringExtra(BlockedAgentNotifications.EXTRA_TAB_ID),
            paneId = intent.getStringExtra(BlockedAgentNotifications.EXTRA_PANE_ID),
            hostKey = hostKey,
        )
    }
}
