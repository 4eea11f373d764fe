/*
 * Supplies the fixed "Message" text composable used as an input placeholder.
 */
package dev.renbeza.mobile.terminal

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val messagePlaceholder: @Composable () -> Unit = {
    Text("Message")
}
