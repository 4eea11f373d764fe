/*
 * Pairs navigation route templates with builders that fill their placeholders, so each builder's
 * path must keep the shape of its template.
 */
package dev.renbeza.mobile.ui.navigation

import android.net.Uri

/** Route builder and templates. Argument values are passed through `Uri.encode`. */
internal object Routes {
    const val HOME = "home"

    const val WORKBENCH = "workbench/{spaceId}"
    /**
     * Encoding keeps a slash in the id inside one path segment, so "a/b" becomes "a%2Fb".
     */
    fun workbench(spaceId: String): String = "workbench/${Uri.encode(spaceId)}"

    const val TERMINAL = "terminal/{tabId}?pane={paneId}"

    /** The pane query is omitted (not empty) when there is no pane id. */
    fun terminal(tabId: String, paneId: String?): String {
        val encodedTab = Uri.encode(tabId)
        val paneQuery = if (paneId != null) "?pane=${Uri.encode(paneId)}" else ""
        return "terminal/$encodedTab$paneQuery"
    }

    const val ADD_HOST = "add-host"
}
