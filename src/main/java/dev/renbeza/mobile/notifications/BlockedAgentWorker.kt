/*
 * Runs as a WorkManager coroutine job that polls every saved host and turns changes in its agents'
 * conversations into Android notifications. doWork gates on the user setting and loops the hosts;
 * poll does one host's full cycle over a single connection. Within a host the order is fixed:
 * fetch conversations, post finished alerts and store the busy snapshot, post new needs-attention
 * alerts, dismiss resolved ones, and save the notified record last.
 */
package dev.renbeza.mobile.notifications

import android.content.Context
import androidx.core.content.edit
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dev.renbeza.core.AgentAlerts
import dev.renbeza.core.ApiClient
import dev.renbeza.core.ApiException
import dev.renbeza.core.BlockedAgentAlerts
import dev.renbeza.core.Host
import dev.renbeza.core.HostConnection
import dev.renbeza.mobile.AppModel
import dev.renbeza.mobile.hosts.HostStore
import kotlin.coroutines.cancellation.CancellationException

/**
 * Background attention monitor. One run walks the saved hosts, fetches each
 * one's conversations, notifies on any agent that newly needs attention since
 * the last run, and on agents that finished.
 *
 * State (what was already notified, which agents were busy) lives in
 * SharedPreferences, keyed per host.
 *
 * A host failing with an [ApiException] is skipped without affecting the others.
 */
class BlockedAgentWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        // When alerts are disabled nothing is fetched and no per-host state is touched, so later
        // runs compare against whatever was stored before.
        if (!BlockedAgentNotifications.isEnabled(context)) return Result.success()

        val store = HostStore(context)
        val hosts = store.hosts()

        // Clear the global notified record; notified state is kept per host.
        context.getSharedPreferences(AppModel.PREFS, Context.MODE_PRIVATE)
            .edit { remove(BlockedAgentNotifications.NOTIFIED_KEY) }

        // One host at a time.
        for (host in hosts) {
            // The host name is passed for labelling only when more than one host is saved; with a
            // single host it is null.
            poll(context, store, host, hostNamePrefix = hosts.size > 1)
        }
        // The result is success on every path that returns, so a host skipped for an ApiException
        // does not make WorkManager retry the job.
        return Result.success()
    }

    private suspend fun poll(
        context: Context,
        store: HostStore,
        host: Host,
        hostNamePrefix: Boolean,
    ) {
        // This key scopes every preference entry and every post or dismiss below to one host.
        val hostKey = HostStore.keyOf(host)
        val prefs = context.getSharedPreferences(AppModel.PREFS, Context.MODE_PRIVATE)
        val connection = HostConnection(host)
        try {
            val api = ApiClient(connection)

            // An ApiException skips this host; the connection is still closed below.
            val conversations =
                try {
                    api.conversations()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: ApiException) {
                    return
                }

            val key = BlockedAgentNotifications.notifiedKey(hostKey)
            // Before the first run nothing is stored, so decode receives null.
            val remembered = BlockedAgentAlerts.decode(prefs.getString(key, null))
            // The diff yields the conversations to notify, the ids no longer needing attention,
            // and the set to remember for the next run.
            val diff = BlockedAgentAlerts.diff(conversations, remembered)
            val settings = BlockedAgentNotifications.settings(context, hostKey)
            // Captured once per host, so every alert in this run is judged
            // against the same minute.
            val minuteNow = BlockedAgentNotifications.minuteNow()
            val onScreenTab = BlockedAgentNotifications.onScreenTab

            // Finished agents are posted on every run.
            val busyKey = BlockedAgentNotifications.busyKey(hostKey)
            val finished =
                AgentAlerts.finished(conversations, AgentAlerts.decode(prefs.getString(busyKey, null))).filter {
                    AgentAlerts.allows(
                        AgentAlerts.Kind.Finished,
                        it,
                        settings,
                        minuteNow,
                        onScreenTab,
                    )
                }
            BlockedAgentNotifications.postFinished(
                context,
                hostKey,
                if (hostNamePrefix) host.name else null,
                finished,
            )
            // The busy snapshot replaces the old one right away, so the next run's finished check
            // compares against the agents busy now.
            prefs.edit {
                putString(busyKey, AgentAlerts.encode(AgentAlerts.busyNow(conversations)))
            }

            for (conversation in
                diff.notify.filter {
                    AgentAlerts.allows(
                        AgentAlerts.Kind.NeedsYou,
                        it,
                        settings,
                        minuteNow,
                        onScreenTab,
                    )
                }
            ) {
                // Tap target: the agent's pane, one extra request per notified
                // agent. An ApiException here is not fatal: posting falls back
                // to the conversation's tab.
                val target =
                    try {
                        api.target(conversation.id)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: ApiException) {
                        null
                    }
                // The tab comes from the fetched target when available, otherwise from the
                // conversation; the pane id is null whenever the target request failed.
                BlockedAgentNotifications.post(
                    context,
                    hostKey,
                    if (hostNamePrefix) host.name else null,
                    conversation,
                    tabId = target?.tab?.id ?: conversation.tab?.id,
                    paneId = target?.paneId,
                )
            }

            // Each resolved id has its notification removed, so alerts do not linger after the
            // agent no longer needs attention.
            for (conversationId in diff.resolved) {
                BlockedAgentNotifications.dismiss(context, hostKey, conversationId)
            }

            // This is written last: if an earlier step throws, the old record stays and the next
            // run diffs against it again.
            prefs.edit {
                putString(key, BlockedAgentAlerts.encode(diff.remembered))
            }
        } finally {
            // This also runs on the early return after a failed fetch, so every host's connection
            // is closed.
            connection.close()
        }
    }
}
