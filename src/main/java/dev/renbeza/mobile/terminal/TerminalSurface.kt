/*
 * Provides the label and icon composables for open-link and copy-link actions, pairing each icon
 * with a text label.
 */
package dev.renbeza.mobile.terminal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val openLinkLabel: @Composable () -> Unit = {
    Text("Open link")
}

/**
 * A null content description leaves the label to speak for the item, and AutoMirrored flips the
 * arrow in right-to-left layouts.
 */
private val openLinkIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null)
}

private val copyLinkLabel: @Composable () -> Unit = {
    Text("Copy link")
}

private val copyLinkIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ContentCopy, contentDescription = null)
}
