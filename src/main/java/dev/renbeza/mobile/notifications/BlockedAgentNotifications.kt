/*
 * Posts Android notifications for agents that await the user or have finished a turn, clears them,
 * and schedules the background checks that feed them. Settings, the on/off flag and per-host mute
 * sets all live in one SharedPreferences file. setEnabled either enqueues a periodic worker plus
 * an immediate run, or cancels both and clears what is shown. post shows one notification per host
 * and conversation, keyed by a "host/conversation" tag under a fixed id. postFinished shows one
 * summary per host. Action buttons are broadcasts to NotificationActionReceiver carrying the host,
 * conversation, request id and chat flag.
 */
package dev.renbeza.mobile.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import dev.renbeza.core.AgentAlerts
import dev.renbeza.core.BlockedAgentAlerts
import dev.renbeza.core.ConversationSummary
import dev.renbeza.mobile.AppModel
import dev.renbeza.mobile.MainActivity
import dev.renbeza.mobile.R
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Posts the agent-state notifications for the Mobile viewer: "needs you"
 * (a live structured ask), "finished" (a turn ended), and actions straight
 * from the shade — Approve / Deny for permissions, inline Reply otherwise,
 * Mute to silence one agent.
 *
 * Two paths feed it, both gated by the [ENABLED_KEY] opt-in:
 * - a periodic WorkManager poll ([BlockedAgentWorker]);
 * - an immediate one-off run via [checkNow].
 */
object BlockedAgentNotifications {
    /**
     * Read by isEnabled with a false default, so nothing is scheduled or posted until
     * setEnabled(true) writes it.
     */
    const val ENABLED_KEY = "notifyBlocked"
    /**
     * Base of the per-host keys built by notifiedKey; cancel also treats the bare key as holding
     * ids that were posted without a host tag.
     */
    const val NOTIFIED_KEY = "blockedNotified"
    /**
     * Extra names shared by the open intents and the action broadcasts, so whoever reads them must
     * use these same constants.
     */
    const val EXTRA_CONVERSATION_ID = "dev.renbeza.mobile.extra.CONVERSATION_ID"
    const val EXTRA_TAB_ID = "dev.renbeza.mobile.extra.TAB_ID"
    const val EXTRA_PANE_ID = "dev.renbeza.mobile.extra.PANE_ID"
    const val EXTRA_HOST_KEY = "dev.renbeza.mobile.extra.HOST_KEY"
    const val EXTRA_REQUEST_ID = "dev.renbeza.mobile.extra.REQUEST_ID"
    const val EXTRA_IS_CHAT = "dev.renbeza.mobile.extra.IS_CHAT"

    /**
     * Each action string also goes into the request code in actionIntent, so every button of every
     * conversation gets its own PendingIntent.
     */
    const val ACTION_REPLY = "dev.renbeza.mobile.action.REPLY"
    const val ACTION_ALLOW = "dev.renbeza.mobile.action.ALLOW"
    const val ACTION_DENY = "dev.renbeza.mobile.action.DENY"
    const val ACTION_MUTE = "dev.renbeza.mobile.action.MUTE"
    /**
     * RemoteInput result key: the text typed into Reply is delivered under this name.
     */
    const val KEY_REPLY = "dev.renbeza.mobile.extra.REPLY"

    /**
     * ensureChannel creates this channel only if it is missing, so a changed name, description or
     * importance never reaches a channel that already exists on a device.
     */
    private const val CHANNEL_ID = "blocked-agents"
    /**
     * Every per-agent notification uses id 1 and is told apart by its tag; post, dismiss and
     * cancel must all use the same tag/id pair.
     */
    private const val NOTIFICATION_ID = 1
    /**
     * Unique work names: the periodic job uses KEEP, the one-off job uses REPLACE.
     */
    private const val PERIODIC_WORK = "blocked-agents-poll"
    private const val NOW_WORK = "blocked-agents-now"
    /**
     * Fifteen minutes is the shortest interval WorkManager allows for periodic work.
     */
    private const val INTERVAL_MINUTES = 15L
    /**
     * Per-agent and finished notifications share this group key, so the shade bundles them
     * together.
     */
    private const val GROUP = "dev.renbeza.mobile.agents"

    // Per-event toggles and quiet hours persist under unprefixed names,
    // shared by every host; the mute set is kept per host.
    private const val KEY_NEEDS_YOU = "notifyNeedsYou"
    private const val KEY_FINISHED = "notifyFinished"
    private const val KEY_QUIET_ON = "notifyQuietOn"
    private const val KEY_QUIET_START = "notifyQuietStart"
    private const val KEY_QUIET_END = "notifyQuietEnd"

    /** Notification id for the per-host "finished" summary. */
    private const val FINISHED_GROUP_ID = 2

    /** The tab currently shown on screen, if any. */
    @Volatile
    var onScreenTab: String? = null

    /**
     * For example, hostKey "h1" gives "blockedNotified:h1".
     */
    internal fun notifiedKey(hostKey: String): String = "$NOTIFIED_KEY:$hostKey"

    /**
     * For example, "h1/c7". Its hash also serves as the request code for the open intent in post.
     */
    private fun tag(hostKey: String, conversationId: String): String = "$hostKey/$conversationId"

    /** The tag of a host's "finished" summary, which post, cancel and its open intent share. */
    private fun finishedTag(hostKey: String): String = "finished/$hostKey"

    /**
     * The mute set is kept per host, while the other settings are shared by all hosts.
     */
    private fun mutedKey(hostKey: String): String = "notifyMuted:$hostKey"
    internal fun busyKey(hostKey: String): String = "notifyBusy:$hostKey"

    /** Effective settings for a host, falling back to the defaults. */
    fun settings(
        context: Context,
        hostKey: String,
    ): AgentAlerts.Settings {
        // Every unset value falls back to a freshly built Settings, so new defaults apply to users
        // who never saved.
        val prefs = prefs(context)
        val defaults = AgentAlerts.Settings()
        return AgentAlerts.Settings(
            needsYou = prefs.getBoolean(KEY_NEEDS_YOU, defaults.needsYou),
            finished = prefs.getBoolean(KEY_FINISHED, defaults.finished),
            quietOn = prefs.getBoolean(KEY_QUIET_ON, defaults.quietOn),
            quietStart = prefs.getString(KEY_QUIET_START, null) ?: defaults.quietStart,
            quietEnd = prefs.getString(KEY_QUIET_END, null) ?: defaults.quietEnd,
            muted = AgentAlerts.decode(prefs.getString(mutedKey(hostKey), null)),
        )
    }

    /**
     * Writes only the shared fields; muted is left alone, so the mute set changes only through
     * mute.
     */
    fun saveSettings(context: Context, settings: AgentAlerts.Settings) {
        prefs(context).edit {
            putBoolean(KEY_NEEDS_YOU, settings.needsYou)
            putBoolean(KEY_FINISHED, settings.finished)
            putBoolean(KEY_QUIET_ON, settings.quietOn)
            putString(KEY_QUIET_START, settings.quietStart)
            putString(KEY_QUIET_END, settings.quietEnd)
        }
    }

    /** Mute one agent on this host going forward (the notification action). */
    fun mute(context: Context, hostKey: String, conversationId: String) {
        // Reads the host's current set through settings, adds the id, and writes the encoded
        // result back under the per-host key.
        val muted = settings(context, hostKey).muted + conversationId
        prefs(context).edit { putString(mutedKey(hostKey), AgentAlerts.encode(muted)) }
    }

    // The current minute-of-day, in the user's local time.
    internal fun minuteNow(): Int =
        Calendar.getInstance().let {
            // For example, 14:05 gives 14 * 60 + 5 = 845.
            it[Calendar.HOUR_OF_DAY] * 60 + it[Calendar.MINUTE]
        }

    /**
     * All state lives in the private "renbeza" preferences file.
     */
    private fun prefs(context: Context) = context.getSharedPreferences(AppModel.PREFS, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(ENABLED_KEY, false)

    fun setEnabled(
        context: Context,
        enabled: Boolean,
    ) {
        // The flag is written before any work is enqueued, so a run that starts right away already
        // sees the new value.
        prefs(context).edit { putBoolean(ENABLED_KEY, enabled) }
        if (enabled) {
            schedule(context)
            checkNow(context)
        } else {
            cancel(context)
        }
    }

    /** Re-establish the schedule for already-enabled users.
     *  Idempotent (`KEEP`), so a duplicate call is free. */
    fun ensureScheduled(context: Context) {
        // Called for users who are already enabled; it never turns notifications on by itself.
        if (isEnabled(context)) schedule(context)
    }

    /**
     * Because of KEEP, calling this again leaves an existing periodic job and its timing untouched
     * rather than restarting its 15-minute clock.
     */
    fun schedule(context: Context) {
        val work =
            PeriodicWorkRequestBuilder<BlockedAgentWorker>(INTERVAL_MINUTES, TimeUnit.MINUTES)
                .setConstraints(networkConstraint())
                .build()
        WorkManager
            .getInstance(context)
            .enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, work)
    }

    /**
     * Cancels both unique works, then removes shown notifications and the notified records for
     * every host.
     */
    fun cancel(context: Context) {
        WorkManager.getInstance(context).apply {
            cancelUniqueWork(PERIODIC_WORK)
            cancelUniqueWork(NOW_WORK)
        }
        // And take down what is already in the shade, tag-scoped — the
        // same ids we notified with, so nothing else is swept out. Every
        // host's set goes (a toggle-off means all of them).
        val prefs = prefs(context)
        val notifications = NotificationManagerCompat.from(context)
        val hostKeys =
            prefs.all.keys.filter { it == NOTIFIED_KEY || it.startsWith("$NOTIFIED_KEY:") }
        for (key in hostKeys) {
            // substringAfter falls back to "" when the delimiter is absent, so the bare key yields
            // an empty host, and its ids are used as tags on their own.
            val hostKey = key.substringAfter("$NOTIFIED_KEY:", "")
            if (hostKey.isNotEmpty()) notifications.cancel(finishedTag(hostKey), FINISHED_GROUP_ID)
            // The decoded map's keys are the conversation ids that were notified under this host.
            BlockedAgentAlerts.decode(prefs.getString(key, null)).keys.forEach { id ->
                notifications.cancel(if (hostKey.isEmpty()) id else tag(hostKey, id), NOTIFICATION_ID)
            }
        }
        // The records are removed only after the cancels, because the cancels need them. After a
        // later re-enable, agents that were already notified can be notified again.
        prefs.edit {
            hostKeys.forEach { remove(it) }
        }
    }

    /**
     * REPLACE drops a pending or running one-off check and enqueues a fresh one, so rapid calls
     * collapse into a single run. The network constraint delays the run until the device is
     * online.
     */
    fun checkNow(context: Context) {
        val work =
            OneTimeWorkRequestBuilder<BlockedAgentWorker>()
                .setConstraints(networkConstraint())
                .build()
        WorkManager
            .getInstance(context)
            .enqueueUniqueWork(NOW_WORK, ExistingWorkPolicy.REPLACE, work)
    }

    private fun networkConstraint(): Constraints =
        Constraints
            .Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

    /** True when a blocked-agent notification can actually be shown. */
    internal fun canPost(context: Context): Boolean {
        // From API 33, POST_NOTIFICATIONS is a runtime permission. Below that, only the app-wide
        // notification switch checked next applies.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    internal fun ensureChannel(context: Context) {
        // If the manager is unavailable, no channel is created.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Blocked agents",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "When an agent waits for your answer or permission."
            },
        )
    }

    /** Post (or update) the per-agent notification. Tapping opens the viewer. */
    internal fun post(
        context: Context,
        hostKey: String,
        hostName: String?,
        conversation: ConversationSummary,
        tabId: String?,
        paneId: String?,
    ) {
        // Returns without doing anything when notifications cannot be shown, so callers need no
        // check of their own.
        if (!canPost(context)) return
        ensureChannel(context)

        val open =
            Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity on top of
                // the task instead of stacking a new copy.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_CONVERSATION_ID, conversation.id)
                putExtra(EXTRA_HOST_KEY, hostKey)
                tabId?.let { putExtra(EXTRA_TAB_ID, it) }
                paneId?.let { putExtra(EXTRA_PANE_ID, it) }
            }
        // The request code differs per conversation, so FLAG_UPDATE_CURRENT refreshes only this
        // conversation's extras and leaves other notifications' intents alone.
        val openPending =
            PendingIntent.getActivity(
                context,
                tag(hostKey, conversation.id).hashCode(),
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        // The text names what the agent wants: the ask's own line, then the
        // newest action, then the conversation summary.
        val request = conversation.pendingRequest
        // An empty ask summary is treated like a missing one. For example, summary "" with
        // lastAction "Editing build.gradle" shows the action.
        val detail =
            request?.summary?.takeIf { it.isNotEmpty() }
                ?: conversation.lastAction
                ?: conversation.summary
                ?: "Waiting for your answer."
        // Any kind other than "permission" or "question", including having no request at all, gets
        // the generic wording.
        val title =
            when (request?.kind) {
                "permission" -> "${conversation.title} needs permission"
                "question" -> "${conversation.title} asks you"
                else -> "${conversation.title} is waiting for you"
            }
        val builder =
            NotificationCompat
                .Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle(title)
                .setContentText(detail)
                .setStyle(NotificationCompat.BigTextStyle().bigText(detail))
                .setSubText(listOfNotNull(hostName, conversation.seat).joinToString(" · ").ifEmpty { null })
                .setWhen(conversation.lastActivityAt.toLong())
                .setShowWhen(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setContentIntent(openPending)
                .setGroup(GROUP)
                .setAutoCancel(true)

        // Passed through to the receiver in every action intent.
        val isChat = conversation.mode == "chat"
        // Only permission asks get Approve and Deny, and only these carry the request id. Every
        // other case gets an inline Reply instead.
        if (request != null && request.kind == "permission") {
            builder.addAction(
                0,
                "Approve",
                actionIntent(context, ACTION_ALLOW, hostKey, conversation.id, request.id, isChat),
            )
            builder.addAction(
                0,
                "Deny",
                actionIntent(context, ACTION_DENY, hostKey, conversation.id, request.id, isChat),
            )
        } else {
            val remoteInput =
                RemoteInput
                    .Builder(KEY_REPLY)
                    .setLabel("Reply")
                    .build()
            // This is the only action built with mutable = true, because the system has to write
            // the typed text into its intent.
            val reply =
                NotificationCompat.Action
                    .Builder(
                        0,
                        "Reply",
                        actionIntent(context, ACTION_REPLY, hostKey, conversation.id, null, isChat, mutable = true),
                    ).addRemoteInput(remoteInput)
                    .build()
            builder.addAction(reply)
        }
        // Mute is added in both branches, so every per-agent notification offers it.
        builder.addAction(
            0,
            "Mute",
            actionIntent(context, ACTION_MUTE, hostKey, conversation.id, null, isChat),
        )

        // Using the same tag and id replaces an earlier notification for this conversation rather
        // than adding a second one.
        try {
            NotificationManagerCompat
                .from(context)
                .notify(tag(hostKey, conversation.id), NOTIFICATION_ID, builder.build())
        } catch (_: SecurityException) {
            // Permission revoked between the check and the post — drop quietly.
        }
    }

    // Mutable only for Reply, whose RemoteInput fills the result extra in.
    private fun actionIntent(
        context: Context,
        action: String,
        hostKey: String,
        conversationId: String,
        requestId: String?,
        isChat: Boolean,
        mutable: Boolean = false,
    ): PendingIntent {
        // The action is set as the intent's action, so the receiver can tell the buttons apart by
        // it.
        val intent =
            Intent(context, NotificationActionReceiver::class.java).apply {
                this.action = action
                putExtra(EXTRA_HOST_KEY, hostKey)
                putExtra(EXTRA_CONVERSATION_ID, conversationId)
                putExtra(EXTRA_IS_CHAT, isChat)
                requestId?.let { putExtra(EXTRA_REQUEST_ID, it) }
            }
        // The request code is built from the action, host and conversation but not the request id.
        // A newer ask therefore reuses the same PendingIntent, and FLAG_UPDATE_CURRENT swaps in
        // its extras.
        return PendingIntent.getBroadcast(
            context,
            "$action/$hostKey/$conversationId".hashCode(),
            intent,
            (if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE) or
                PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** ONE summary per host for finished turns. Deep-links the single
     *  finisher's conversation; several finishing together open the host. */
    internal fun postFinished(
        context: Context,
        hostKey: String,
        hostName: String?,
        finished: List<ConversationSummary>,
    ) {
        // An empty list posts nothing, so callers can pass the result of a filter directly.
        if (!canPost(context) || finished.isEmpty()) return
        ensureChannel(context)

        val open =
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_HOST_KEY, hostKey)
                // singleOrNull is non-null only when exactly one agent finished. With two or more,
                // the intent carries just the host.
                finished.singleOrNull()?.let { only ->
                    putExtra(EXTRA_CONVERSATION_ID, only.id)
                    only.tab?.id?.let { putExtra(EXTRA_TAB_ID, it) }
                }
            }
        val pending =
            PendingIntent.getActivity(
                context,
                finishedTag(hostKey).hashCode(),
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        val only = finished.singleOrNull()
        // For example, three finishers give "3 agents finished", with one title per line in the
        // body.
        val title = only?.let { "${it.title} finished" } ?: "${finished.size} agents finished"
        val body =
            only?.let { it.lastAction ?: it.summary ?: "Its turn ended." }
                ?: finished.joinToString("\n") { it.title }
        val notification =
            NotificationCompat
                .Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setSubText(hostName)
                .setContentIntent(pending)
                .setGroup(GROUP)
                .setAutoCancel(true)
                .build()
        // The fixed tag and id replace any earlier summary for this host, so the list shown is
        // only the one passed in this call.
        try {
            NotificationManagerCompat
                .from(context)
                .notify(finishedTag(hostKey), FINISHED_GROUP_ID, notification)
        } catch (_: SecurityException) {
            // Permission revoked between the check and the post — drop quietly.
        }
    }

    /** Cancel a conversation's notification. */
    internal fun dismiss(
        context: Context,
        hostKey: String,
        conversationId: String,
    ) {
        // Uses the same tag and id pair as post, so it removes exactly that conversation's
        // notification.
        NotificationManagerCompat.from(context).cancel(tag(hostKey, conversationId), NOTIFICATION_ID)
    }
}
