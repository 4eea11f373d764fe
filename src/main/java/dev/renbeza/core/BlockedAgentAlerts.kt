/*
 * Turns the host's current conversations and a remembered map of id to last activity time into
 * three outputs: blocked conversations to notify about, remembered ids that are no longer blocked,
 * and the map to carry into the next pass. Callers store that map with encode and pass decode's
 * result back as previous on the next diff call.
 */
package dev.renbeza.core

/**
 * Decides when a blocked agent is worth interrupting the user for.
 *
 * Pure on purpose: callers pass in the current conversations and the remembered state, and post
 * whatever this returns.
 *
 * The important state is *remembered*: it records which conversations were already alerted on, and
 * when each was last seen active, so the same block does not notify on every pass.
 */
object BlockedAgentAlerts {

    /**
     * @param conversations the conversations on the host now
     * @param previous map of conversation id -> `lastActivityAt` remembered from the last pass
     */
    fun diff(
        conversations: List<ConversationSummary>,
        previous: Map<String, Double>,
    ): Result {
        val blocked = conversations.filter { it.activity == AgentActivity.blocked }

        // Re-arm only when activity moves PAST what we last alerted on, so a conversation that stays
        // blocked alerts once, and again only after new activity.
        val notify = blocked.filter { conversation ->
            val seen = previous[conversation.id]
            // For example, remembered 100.0 with current 100.0 stays quiet, while current 130.0
            // alerts again.
            seen == null || conversation.lastActivityAt > seen
        }

        // Includes ids that vanished from the host entirely, not only those that became unblocked.
        val resolved = previous.keys - blocked.map { it.id }.toSet()

        // Only blocked conversations are kept, so one that unblocks and later blocks again has no
        // entry and alerts anew.
        val remembered = blocked.associate { it.id to it.lastActivityAt }

        return Result(notify = notify, resolved = resolved, remembered = remembered)
    }

    data class Result(
        /** Conversations to raise a notification for. */
        val notify: List<ConversationSummary>,
        /** Previously remembered conversations that are no longer blocked. */
        val resolved: Set<String>,
        /** What to carry forward as `previous`. */
        val remembered: Map<String, Double>,
    )

    /** Serialises the remembered set for storage as `id=time` pairs joined by commas. */
    fun encode(remembered: Map<String, Double>): String =
        remembered.entries.joinToString(",") { "${it.key}=${it.value}" }

    /** Inverse of [encode]. Tolerant of a missing, empty or malformed store. */
    fun decode(text: String?): Map<String, Double> {
        if (text.isNullOrBlank()) return emptyMap()
        return text.split(',').mapNotNull { entry ->
            // The value follows the last '='; everything before it is the id.
            val i = entry.lastIndexOf('=')
            // Drops entries with no '=' (index -1) or an empty id (index 0), such as "abc" or
            // "=5".
            if (i <= 0) return@mapNotNull null
            val value = entry.substring(i + 1).toDoubleOrNull() ?: return@mapNotNull null
            // "a=b=7" yields id "a=b" with 7.0; for duplicate ids, toMap keeps the last one.
            entry.substring(0, i) to value
        }.toMap()
    }
}
