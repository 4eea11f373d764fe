/*
 * Keeps the paired hosts, tokens included, and the selected host's key in the app's private
 * SharedPreferences, the hosts as one JSON list.
 */
package dev.renbeza.mobile.hosts

import android.content.Context
import androidx.core.content.edit
import dev.renbeza.core.Host
import dev.renbeza.core.renbezaJson
import kotlinx.serialization.builtins.ListSerializer

class HostStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The saved hosts; an unreadable store reads as none. */
    fun hosts(): List<Host> = prefs.getString(HOSTS_KEY, null)?.let { text ->
        runCatching { renbezaJson.decodeFromString(serializer, text) }.getOrNull()
    }.orEmpty()

    fun save(hosts: List<Host>) {
        prefs.edit { putString(HOSTS_KEY, renbezaJson.encodeToString(serializer, hosts)) }
    }

    /** The selected host's [keyOf]; null when none is. */
    var selectedKey: String?
        get() = prefs.getString(SELECTED_KEY, null)
        set(value) = prefs.edit { if (value == null) remove(SELECTED_KEY) else putString(SELECTED_KEY, value) }

    companion object {
        private const val PREFS = "renbeza.hosts"
        private const val HOSTS_KEY = "hosts"
        private const val SELECTED_KEY = "selected"
        private val serializer = ListSerializer(Host.serializer())

        /**
         * A host's stable key: its id, or for a host whose identity is not known yet, its first
         * address; so learning the identity changes the key.
         */
        fun keyOf(host: Host): String = host.id.ifEmpty { "url:" + (host.urls.firstOrNull() ?: host.name) }
    }
}
