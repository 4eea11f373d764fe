/*
 * Declares the fixed labels and icons for a terminal screen's top bar, menu items and retry
 * actions as top-level composable lambdas. Each is a single top-level value, so passing one into a
 * slot hands over the same reference on every recomposition instead of a new lambda. Lambdas typed
 * RowScope.() -> Unit fit button content slots, while the plain ones fit icon, text and
 * leading-icon slots.
 */
package dev.renbeza.mobile.terminal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.TextDecrease
import androidx.compose.material.icons.filled.TextIncrease
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The AutoMirrored icon flips in right-to-left layouts, and its content description is what
 * accessibility services announce.
 */
private val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}

private val reconnectButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Reconnect")
}

private val switchPaneIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ViewColumn, contentDescription = "Switch pane")
}

/**
 * Shows a checkmark character as plain text rather than an Icon, so it carries no separate content
 * description.
 */
private val checkmarkLabel: @Composable () -> Unit = {
    Text("✓")
}

private val moreIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, contentDescription = "More")
}

/**
 * Each text label below is paired with an icon whose content description is null, so accessibility
 * services skip the icon and read only the label.
 */
private val pasteLabel: @Composable () -> Unit = {
    Text("Paste")
}

private val pasteIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ContentPaste, contentDescription = null)
}

private val smallerTextLabel: @Composable () -> Unit = {
    Text("Smaller text")
}

private val smallerTextIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.TextDecrease, contentDescription = null)
}

private val largerTextLabel: @Composable () -> Unit = {
    Text("Larger text")
}

private val largerTextIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.TextIncrease, contentDescription = null)
}

private val composerLabel: @Composable () -> Unit = {
    Text("Composer")
}

private val composerIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = null)
}

private val reconnectMenuLabel: @Composable () -> Unit = {
    Text("Reconnect")
}

private val reconnectMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Refresh, contentDescription = null)
}

private val tryAgainButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Try again")
}
