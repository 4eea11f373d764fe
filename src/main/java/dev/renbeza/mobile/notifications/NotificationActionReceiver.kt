/*
 * Turns a tapped blocked-agent notification action into at most one call on the host that matches
 * the intent's host key. Mute is handled locally. Reply, Allow and Deny look the host up in
 * HostStore and run the call on the IO dispatcher under goAsync, so the broadcast stays alive
 * until the finally block closes the connection and finishes it. A call the host fails is shown in
 * a toast.
 */
package dev.renbeza.mobile.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.RemoteInput
import dev.renbeza.core.ApiClient
import dev.renbeza.core.ApiException
import dev.renbeza.core.HostConnection
import dev.renbeza.mobile.AppModel
import dev.renbeza.mobile.hosts.HostStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles the actions on a blocked-agent notification — Reply, Allow, Deny and Mute —
 * by calling back into the host that raised it. The notification is dismissed as soon as
 * any of its actions is received.
 */
class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without both a host key and a conversation id nothing can be matched, so the intent is
        // ignored and the notification is not dismissed.
        val hostKey = intent.getStringExtra(BlockedAgentNotifications.EXTRA_HOST_KEY) ?: return
        val conversationId = intent.getStringExtra(BlockedAgentNotifications.EXTRA_CONVERSATION_ID) ?: return
        BlockedAgentNotifications.dismiss(context, hostKey, conversationId)

        when (intent.action) {
            BlockedAgentNotifications.ACTION_MUTE -> BlockedAgentNotifications.mute(context, hostKey, conversationId)
            else -> Unit
        }
        // Mute ends here, so it never opens a connection.
        if (intent.action == BlockedAgentNotifications.ACTION_MUTE) return

        // Reply/Allow/Deny need a connection of their own: open one, use it, and close it again.
        val app = context.applicationContext
        // If the host has been removed from the store since the notification was posted, nothing
        // matches and the action is dropped, with the notification already dismissed.
        val host = HostStore(app).hosts().firstOrNull { HostStore.keyOf(it) == hostKey } ?: return
        // This may be null, and Allow or Deny then makes no call.
        val requestId = intent.getStringExtra(BlockedAgentNotifications.EXTRA_REQUEST_ID)
        val isChat = intent.getBooleanExtra(BlockedAgentNotifications.EXTRA_IS_CHAT, false)
        val reply = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(BlockedAgentNotifications.KEY_REPLY)?.toString()
        val action = intent.action

        // The network call has to outlive `onReceive`.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            val connection = HostConnection(host)
            try {
                val api = ApiClient(connection)
                // A missing or blank reply sends nothing. An unknown action makes no call, but a
                // connection is still opened and closed.
                when (action) {
                    BlockedAgentNotifications.ACTION_REPLY ->
                        if (!reply.isNullOrBlank()) {
                            if (isChat) api.sendChatMessage(conversationId, reply)
                            else api.input(conversationId, reply)
                        }
                    BlockedAgentNotifications.ACTION_ALLOW ->
                        if (requestId != null) api.answerChat(conversationId, requestId, true)
                    BlockedAgentNotifications.ACTION_DENY ->
                        if (requestId != null) api.answerChat(conversationId, requestId, false)
                }
            } catch (e: ApiException) {
                // The notification is already gone, so the failure is shown, with any typed reply.
                val what =
                    if (reply.isNullOrBlank()) "Your answer was not sent"
                    else "Your reply \"$reply\" was not sent"
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(app, "$what: ${AppModel.describe(e)}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // This runs after success or any exception, so finish is always reached.
                connection.close()
                pending.finish()
            }
        }
    }
}
