/*
 * Holds the observable state the tabs draw: paired hosts and the selected one, its workspaces, the
 * selected workspace's spaces, host-wide agent conversations, and two persisted settings. Host
 * records come from HostStore, while settings and each host's workspace choice live in
 * SharedPreferences. A listener mirrors outside preference changes into state. refresh() fetches
 * workspaces, then spaces, then conversations through an ApiClient over a cached per-host
 * HostConnection. A mutex serializes refreshes, and the generation counter, which host and
 * workspace switches bump before clearing state, makes results from an outdated refresh get
 * dropped.
 */
package dev.renbeza.mobile

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.renbeza.core.AgentActivity
import dev.renbeza.core.ApiClient
import dev.renbeza.core.ApiException
import dev.renbeza.core.ConversationSummary
import dev.renbeza.core.Host
import dev.renbeza.core.HostConnection
import dev.renbeza.core.HostLink
import dev.renbeza.core.SpaceListing
import dev.renbeza.core.SpaceSummary
import dev.renbeza.core.WorkspaceSummary
import dev.renbeza.mobile.hosts.HostStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Everything the tabs render, in one observable place. Closes the host
 * connections when the model is cleared.
 */
class AppModel(application: Application) : AndroidViewModel(application) {

    /**
     * Source and sink for the host list and the selected host key; every change to hosts below is
     * saved back through it.
     */
    private val store = HostStore(application)
    private val prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var hosts by mutableStateOf(store.hosts())
        private set

    /** The paired host you're viewing, as a key into [hosts]; switching swaps everything. */
    var hostKey by mutableStateOf(
        store.selectedKey?.takeIf { key -> hosts.any { HostStore.keyOf(it) == key } }
            ?: hosts.firstOrNull()?.let(HostStore::keyOf),
    )
        private set

    /** A pairing link handed to the already-open app. */
    var pendingPairingLink by mutableStateOf<String?>(null)

    /** The selected host rejected its token. */
    var isUnauthorized by mutableStateOf(false)
        private set

    /**
     * Reads the per-host entry first (for host key "k" the pref key is "workspaceId:k"), then the
     * value under the plain WORKSPACE_KEY, else null until refresh picks one.
     */
    var workspaceId by mutableStateOf(
        hostKey?.let { prefs.getString(workspaceKeyFor(it), null) }
            ?: prefs.getString(WORKSPACE_KEY, null),
    )
        private set

    var workspaces by mutableStateOf<List<WorkspaceSummary>>(emptyList())
        private set

    /**
     * Stays null until a spaces fetch for the current workspace lands; allSpaces falls back to a
     * Brain summary meanwhile.
     */
    var listing by mutableStateOf<SpaceListing?>(null)
        private set

    var conversations by mutableStateOf<List<ConversationSummary>>(emptyList())
        private set

    /** Non-null while the workspaces or the space listing are unavailable. */
    var error by mutableStateOf<String?>(null)
        private set

    /** A refresh is in flight. */
    var isLoading by mutableStateOf(false)
        private set

    /** Non-null while the conversation feed is stale or unavailable. */
    var conversationsError by mutableStateOf<String?>(null)
        private set

    /**
     * True after the first refresh for the current host finishes, win or lose.
     * Distinguishes "haven't asked yet" from "asked and got nothing."
     */
    var loadedOnce by mutableStateOf(false)
        private set

    /** Persisted in prefs; clamped to 9..24 when updated. */
    var terminalFontSize by mutableFloatStateOf(prefs.getFloat(FONT_SIZE_KEY, 13f))
        private set

    /**
     * Defaults to true when the preference has never been written, matching the listener's default
     * below.
     */
    var agentComposerDefault by mutableStateOf(prefs.getBoolean(COMPOSER_KEY, true))
        private set

    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly. It also
     * fires for this model's own writes, which just reassign the same value.
     */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
        when (key) {
            COMPOSER_KEY -> agentComposerDefault = p.getBoolean(COMPOSER_KEY, true)
            // The 13f default matches the initializer; the value is stored as already clamped by
            // updateTerminalFontSize.
            FONT_SIZE_KEY -> terminalFontSize = p.getFloat(FONT_SIZE_KEY, 13f)
        }
    }

    /**
     * Bumped on every workspace or host switch. A refresh that started before
     * the switch finds itself stale and must not write its results.
     */
    private var generation = 0

    /**
     * refresh() has real await points, so two callers can interleave. Holding
     * the lock makes the second caller wait until the first one lands. A
     * switch still bumps [generation], and the per-field guards discard its
     * stale results.
     */
    private val refreshLock = Mutex()

    init {
        // Paired with the unregister call in onCleared.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
    }

    /**
     * Has the user been through (or bypassed) welcome?
     *
     * Without a stored flag, the first read backfills it from whether any host
     * is already paired, so existing users are not shown a welcome.
     */
    var onboardingDone by mutableStateOf(
        if (prefs.contains(ONBOARDING_DONE_KEY)) {
            prefs.getBoolean(ONBOARDING_DONE_KEY, false)
        } else {
            val existing = hosts.isNotEmpty()
            // Written at once, so later launches take the stored branch even if hosts change
            // afterwards.
            prefs.edit { putBoolean(ONBOARDING_DONE_KEY, existing) }
            existing
        },
    )
        private set

    /**
     * Whether welcome should take the screen: until onboarding is finished,
     * and whenever no host is paired.
     */
    val showsOnboarding: Boolean
        get() = !onboardingDone || hosts.isEmpty()

    fun finishOnboarding() {
        storeOnboardingDone(true)
    }

    /**
     * Keeps the state and the stored flag in step; removeHost uses it to bring welcome back once
     * the last host is gone.
     */
    private fun storeOnboardingDone(value: Boolean) {
        onboardingDone = value
        prefs.edit { putBoolean(ONBOARDING_DONE_KEY, value) }
    }

    /** One connection per host key. */
    private val connections = HashMap<String, HostConnection>()

    /**
     * Null when no host is selected or the key matches no paired host.
     */
    val host: Host? get() = hosts.firstOrNull { HostStore.keyOf(it) == hostKey }

    /** Paired at all, whether or not the selected one is reachable. */
    val isConfigured: Boolean get() = hosts.isNotEmpty()

    /** The selected workspace, or the first one when the selection is not among them. */
    val workspace: WorkspaceSummary?
        get() = workspaces.firstOrNull { it.id == workspaceId } ?: workspaces.firstOrNull()

    /** The workspace's Brain space first, then the listing's spaces. */
    val allSpaces: List<SpaceSummary>
        get() {
            // With no workspace there are no spaces at all, even if a listing is still present.
            val ws = workspace ?: return emptyList()
            val first = listing?.brain ?: SpaceSummary.brain(ws.id)
            return listOf(first) + listing?.allSpaces.orEmpty()
        }

    fun space(id: String): SpaceSummary? = allSpaces.firstOrNull { it.id == id }

    /**
     * Agent conversations in the selected workspace's spaces, for triage: blocked
     * first, then working, then idle; most recent activity first within each.
     */
    val agentConversations: List<ConversationSummary>
        get() {
            // Conversations are fetched for the whole host, so this set limits them to the current
            // workspace's spaces.
            val inWorkspace = allSpaces.map { it.id }.toHashSet()
            // Example: blocked at t=5, idle at t=9, working at t=7, blocked at t=8 sort as blocked
            // 8, blocked 5, working 7, idle 9.
            return conversations
                .filter { it.spaceId in inWorkspace }
                .sortedWith(
                    compareBy<ConversationSummary> { rank(it.activity) }
                        .thenByDescending { it.lastActivityAt },
                )
        }

    /** Agents waiting for the user, for the tab badge. */
    val blockedCount: Int get() = agentConversations.count { it.activity == AgentActivity.blocked }

    /**
     * Reading this creates and caches a connection if the host has none yet.
     */
    val link: HostLink? get() = host?.let(::connection)

    /**
     * A new ApiClient on every read, but always over the cached connection from connection().
     */
    val api: ApiClient? get() = host?.let { ApiClient(connection(it)) }

    /**
     * Returns the cached connection while the host's token and URLs still match, otherwise closes
     * it and builds and caches a new one under the same key.
     */
    private fun connection(host: Host): HostConnection {
        val key = HostStore.keyOf(host)
        connections[key]?.let {
            if (it.host.token == host.token && it.host.urls == host.urls) return it
            // Token or addresses changed: drop the connection bound to the old ones.
            it.close()
        }
        // The callback looks up the key the connection is filed under when it runs, so learned()
        // finds the host entry even after an earlier update moved it to a new key.
        lateinit var connection: HostConnection
        connection = HostConnection(host, onUpdate = { updated ->
            // learned() mutates compose state, so it runs on the view model's scope.
            viewModelScope.launch {
                val filed = connections.entries.firstOrNull { it.value === connection }?.key
                learned(filed ?: key, updated)
            }
        })
        return connection.also { connections[key] = it }
    }

    /**
     * The connection learned an updated form of its host: store it, keeping
     * the stored token, and move the connection and selection to its new key.
     */
    internal fun learned(oldKey: String, updated: Host) {
        // A negative index means the host was removed since the connection was made; the update is
        // then ignored.
        val index = hosts.indexOfFirst { HostStore.keyOf(it) == oldKey }
        if (index < 0) return  // the host was removed meanwhile
        val newKey = HostStore.keyOf(updated)
        // Refuses an update whose new key already belongs to another paired host, so two entries
        // never share a key.
        if (newKey != oldKey && hosts.any { HostStore.keyOf(it) == newKey }) return
        val stored = hosts.toMutableList()
        // The learned host replaces the stored one at the same position, but its token is taken
        // from the stored entry.
        stored[index] = updated.copy(token = stored[index].token)
        hosts = stored
        store.save(stored)

        if (newKey != oldKey) {
            // The key changed: the connection and the selection follow it.
            connections.remove(oldKey)?.let { connections[newKey] = it }
            // The selection follows only if the renamed host was the selected one, and is
            // persisted too.
            if (hostKey == oldKey) {
                hostKey = newKey
                store.selectedKey = newKey
            }
        }
    }

    /** A result belongs to the generation it started in. */
    private fun isStale(gen: Int) = gen != generation

    /** Fetch what the tabs render. Concurrent calls wait for the one in flight. */
    suspend fun refresh(): Unit = refreshLock.withLock {
        // With no selected host this returns without touching isLoading or loadedOnce.
        val client = api ?: return
        // Captured after the lock is acquired, so a switch made while waiting for the lock applies
        // to this call from the start.
        val gen = generation
        isLoading = true

        try {
            val fresh = client.workspaces()
            // Checked after every network await: a switch during the await bumps generation and
            // this refresh must not write.
            if (isStale(gen)) return@withLock
            workspaces = fresh

            // A stored selection that no longer exists falls back to the first one.
            if (workspaceId == null || fresh.none { it.id == workspaceId }) {
                // setWorkspace does not bump generation, so this same refresh goes on to load the
                // chosen workspace's spaces.
                setWorkspace(fresh.firstOrNull()?.id)
            }

            // When no workspaces come back this is skipped and listing keeps whatever it held.
            workspace?.id?.let { id ->
                val result = client.spaces(id)
                if (isStale(gen)) return@withLock
                listing = result
            }
            // Conversations are fetched for the whole host; their failure only
            // marks the conversation feed.
            try {
                // A failure here is caught by the inner handler, so workspaces and spaces already
                // written stay in place.
                val threads = client.conversations()
                if (isStale(gen)) return@withLock
                conversations = threads
                conversationsError = null
            } catch (error: CancellationException) {
                // Cancellation propagates instead of being recorded as an error.
                throw error
            } catch (error: Exception) {
                if (isStale(gen)) return@withLock
                conversationsError = describe(error)
            }
            // Reached even when only the conversation fetch failed; error covers just workspaces
            // and spaces.
            error = null
            isUnauthorized = false
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (isStale(gen)) return@withLock
            this.error = describe(error)
            // Lets the UI tell a rejected token apart from other failures.
            isUnauthorized = error is ApiException.Unauthorized
        } finally {
            // Runs for the early stale returns too. Since refreshes are serialized by the lock,
            // clearing the flag cannot hide another refresh in progress.
            isLoading = false
            // Only the generation that is still live is allowed to declare the
            // state settled. A stale one finishing late must not be the thing
            // that flips loadedOnce.
            if (!isStale(gen)) loadedOnce = true
        }
    }

    /** refresh() from a context that has no suspend function to call it from. */
    fun refreshAsync() {
        // Launched on viewModelScope, so it is cancelled when the model is cleared.
        viewModelScope.launch { refresh() }
    }

    fun selectWorkspace(id: String) {
        // Reselecting the current workspace does not trigger a refresh.
        if (id == workspaceId) return
        // Invalidate BEFORE clearing. A refresh in flight for the outgoing
        // workspace may return at any point from here on, and it must find
        // itself stale rather than win the race and repopulate what we are
        // about to empty.
        generation++
        setWorkspace(id)
        // Only the listing is cleared; the workspace list stays, since it belongs to the host.
        listing = null
        refreshAsync()
    }

    fun selectHost(key: String) {
        if (key == hostKey) return
        // Unknown keys are ignored, leaving selection and loaded state alone.
        if (hosts.none { HostStore.keyOf(it) == key }) return

        hostKey = key
        store.selectedKey = key

        // The workspace ids a host publishes are its own, so restore this
        // host's stored selection and drop everything loaded for the previous one.
        resetLoaded(prefs.getString(workspaceKeyFor(key), null))
        // Runs after resetLoaded has bumped generation, so it loads the new host without
        // interference from an older refresh.
        refreshAsync()
    }

    /** Pair another machine. It becomes the active host. */
    fun addHost(host: Host) {
        // Example: an existing host with an empty id that shares any URL with the new host is
        // dropped, as is any host with the same key.
        val newKey = HostStore.keyOf(host)
        // Re-pairing the same machine replaces it rather than duplicating: its
        // key, or for a host without an id, any shared address.
        val rest = hosts.filterNot {
            HostStore.keyOf(it) == newKey || (it.id.isEmpty() && it.urls.any(host.urls::contains))
        }
        // The new host goes last in the list.
        hosts = rest + host
        store.save(hosts)

        // Replacing a machine must not leave its old connection in use, nor that of an id-less
        // entry it replaced.
        connections.remove(newKey)?.close()
        connections.keys
            .filter { key -> hosts.none { HostStore.keyOf(it) == key } }
            .forEach { connections.remove(it)?.close() }

        // Clear the key so the select path runs even when this host was already selected.
        hostKey = null
        // Because hostKey was just nulled, selectHost's same-key check passes and state is reset
        // and refreshed.
        selectHost(newKey)
    }

    /** Rename a machine. */
    fun renameHost(key: String, name: String) {
        // Blank names are ignored; an unknown key changes nothing but still saves the list.
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return  // a name is required
        hosts = hosts.map { if (HostStore.keyOf(it) == key) it.copy(name = trimmed) else it }
        store.save(hosts)
    }

    fun removeHost(key: String) {
        hosts = hosts.filterNot { HostStore.keyOf(it) == key }
        store.save(hosts)
        // Removing the last host brings welcome back through showsOnboarding.
        if (hosts.isEmpty()) storeOnboardingDone(false)
        connections.remove(key)?.close()
        // The removed host's stored workspace choice goes too, so re-pairing it starts fresh.
        prefs.edit { remove(workspaceKeyFor(key)) }

        if (hostKey == key) {
            // Drop the removed selection, then select the first remaining host if any.
            hostKey = null
            store.selectedKey = null

            val replacement = hosts.firstOrNull()
            // With no host left there is nothing to refresh, so state is just reset to the unasked
            // state.
            if (replacement != null) selectHost(HostStore.keyOf(replacement))
            else resetLoaded(workspace = null)
        }
    }

    /**
     * Clear everything loaded for a previous host, including the workspace
     * list, while keeping the next one's workspace (or lack of one) in place.
     */
    private fun resetLoaded(workspace: String?) {
        // Before anything is cleared: an in-flight refresh must lose either way.
        generation++
        workspaceId = workspace
        workspaces = emptyList()
        listing = null
        conversations = emptyList()
        error = null
        isUnauthorized = false
        conversationsError = null

        // Back to the unasked state rather than merely empty.
        loadedOnce = false
    }

    /**
     * Closes every cached connection, not just the selected one, then empties the map.
     */
    override fun onCleared() {
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        connections.values.forEach { it.close() }
        connections.clear()
    }

    /** Clamped to 9..24 and persisted. */
    fun updateTerminalFontSize(size: Float) {
        // Example: 30 becomes 24, 5 becomes 9, and 13.5 is kept.
        val clamped = size.coerceIn(9f, 24f)
        terminalFontSize = clamped
        prefs.edit { putFloat(FONT_SIZE_KEY, clamped) }
    }

    fun updateAgentComposerDefault(value: Boolean) {
        agentComposerDefault = value
        prefs.edit { putBoolean(COMPOSER_KEY, value) }
    }

    /**
     * Persists per host: a null id removes the host's entry. With no host selected only the state
     * changes.
     */
    private fun setWorkspace(id: String?) {
        workspaceId = id
        val key = hostKey ?: return
        prefs.edit {
            if (id == null) remove(workspaceKeyFor(key)) else putString(workspaceKeyFor(key), id)
        }
    }

    companion object {
        const val PREFS = "renbeza"
        const val WORKSPACE_KEY = "workspaceId"
        const val FONT_SIZE_KEY = "terminalFontSize"
        const val COMPOSER_KEY = "agentComposerDefault"

        const val ONBOARDING_DONE_KEY = "onboardingDone"

        /**
         * Example: host key "k" gives "workspaceId:k"; the separator keeps per-host entries apart
         * from the plain WORKSPACE_KEY.
         */
        fun workspaceKeyFor(hostKey: String) = "$WORKSPACE_KEY:$hostKey"

        /** Blocked first, then working, then idle. */
        private fun rank(activity: AgentActivity): Int = when (activity) {
            AgentActivity.blocked -> 0
            AgentActivity.working -> 1
            AgentActivity.idle -> 2
        }

        /**
         * A null or blank message falls back to the exception's toString(), so the text shown is
         * never empty.
         */
        fun describe(e: Throwable): String = e.message?.takeIf { it.isNotBlank() } ?: e.toString()
    }
}
