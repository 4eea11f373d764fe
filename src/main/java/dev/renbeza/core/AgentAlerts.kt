/*
 * Decides whether an alert may buzz for a conversation and which agents have finished since an
 * earlier check. busyNow and finished share a set of conversation ids for agents that were not
 * idle. encode and decode turn that set into comma-joined text and back, so a set taken from one
 * list can be compared with a later list. allows runs every check against one minute of the day,
 * counted from midnight as minuteOfDay counts.
 */
package dev.renbeza.core

/**
 * Decides whether agent attention should buzz the phone, and tracks which agents
 * were already working.
 */
object AgentAlerts {
    enum class Kind {
        NeedsYou,
        Finished,
    }

    /**
     * Alert preferences; a kind that is off here can never notify.
     */
    data class Settings(
        val needsYou: Boolean = true,
        val finished: Boolean = true,
        val quietOn: Boolean = false,
        val quietStart: String = "22:00",
        val quietEnd: String = "08:00",
        val muted: Set<String> = emptySet(),
    )

    /** "22:00" -> 1320. Null for anything that is not a clock time. */
    fun minuteOfDay(time: String): Int? {
        val match = Regex("^(\\d{1,2}):(\\d{2})$").matchEntire(time) ?: return null
        val hours = match.groupValues[1].toInt()
        val minutes = match.groupValues[2].toInt()
        /**
         * "9:05" gives 545, and "24:00" or "7:60" gives null.
         */
        return if (hours < 24 && minutes < 60) hours * 60 + minutes else null
    }

    /** Quiet hours that cross midnight (22:00 to 08:00) behave as you would hope. */
    fun inQuietHours(settings: Settings, minute: Int): Boolean {
        if (!settings.quietOn) return false
        // An unparsable start or end switches quiet hours off instead of failing.
        val start = minuteOfDay(settings.quietStart) ?: return false
        val end = minuteOfDay(settings.quietEnd) ?: return false
        if (start == end) return false
        // For 22:00 to 08:00 the start, 1320, is past the end, 480, so minute 1380 or 300 is quiet
        // and 600 is not. The end minute itself is never quiet.
        return if (start < end) minute in start until end else (minute >= start || minute < end)
    }

    /**
     * Checks run in order: the kind is switched on, outside quiet hours, the id is not muted, and
     * the tab is not on screen. The first failed check returns false.
     */
    fun allows(
        kind: Kind,
        conversation: ConversationSummary,
        settings: Settings,
        minute: Int,
        onScreenTab: String?,
    ): Boolean {
        val wanted = when (kind) {
            Kind.NeedsYou -> settings.needsYou
            Kind.Finished -> settings.finished
        }
        if (!wanted) return false
        if (inQuietHours(settings, minute)) return false
        if (conversation.id in settings.muted) return false
        // Don't buzz for an agent you are looking at.
        if (onScreenTab != null && conversation.tab?.id == onScreenTab) return false
        return true
    }

    /**
     * Which of the agents that were working are now idle, unanswered and unseen.
     * Agents waiting for an answer are not counted as finished.
     */
    fun finished(
        conversations: List<ConversationSummary>,
        busy: Set<String>,
    ): List<ConversationSummary> = conversations.filter {
        // Only ids from the earlier busy set count, so an agent that was already idle then is
        // never reported.
        it.id in busy && it.activity == AgentActivity.idle && it.waiting == null && !it.seen
    }

    /** The ids of conversations whose agent is not idle. */
    fun busyNow(conversations: List<ConversationSummary>): Set<String> =
        conversations.filter { it.activity != AgentActivity.idle }.map { it.id }.toSet()

    fun encode(ids: Set<String>): String = ids.joinToString(",")
    /**
     * Blank pieces are dropped, so null or empty text gives an empty set and duplicate ids
     * collapse.
     */
    fun decode(text: String?): Set<String> =
        (text ?: "").split(',').filter { it.isNotBlank() }.toSet()
}
