package dev.renbeza.mobile.ui.components

/**
 * "1 tab", "2 tabs": a count with its noun, pluralised unless the count is one.
 */
fun countLabel(count: Int, singular: String, plural: String = "${singular}s"): String =
    "$count ${if (count == 1) singular else plural}"
