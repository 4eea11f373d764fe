/*
 * The app's Material 3 theme, light or dark with the system, and the agent activity colours that
 * badges, counts and warnings read through LocalActivityColors.
 */
package dev.renbeza.mobile.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** One colour per agent activity. */
@Immutable
data class ActivityColors(val working: Color, val blocked: Color, val idle: Color)

private val LightActivityColors = ActivityColors(working = Color(0xFF1E7F3C), blocked = Color(0xFFB45309), idle = Color(0xFF6B7280))
private val DarkActivityColors = ActivityColors(working = Color(0xFF4ADE80), blocked = Color(0xFFFBBF24), idle = Color(0xFF9CA3AF))

val LocalActivityColors = staticCompositionLocalOf { LightActivityColors }

@Composable
fun RenbezaTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalActivityColors provides if (dark) DarkActivityColors else LightActivityColors) {
        MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme(), content = content)
    }
}
