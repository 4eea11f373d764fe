/*
 * Defines two RowScope label lambdas that both render "ctrl" in medium-weight monospace; the
 * RowScope receiver matches Material button content slots.
 */
package dev.renbeza.mobile.terminal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

private val ctrlButtonLabel: @Composable RowScope.() -> Unit = {
    Text("ctrl", fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace)
}

/**
 * Renders exactly like ctrlButtonLabel, so the two ctrl labels can be restyled separately.
 */
private val ctrlOutlinedButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "ctrl",
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Monospace,
    )
}
