/*
 * Function object that passes a new size to changeFontSize along with the bound preferences and
 * state.
 */
package dev.renbeza.mobile.terminal

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.core.content.edit
import dev.renbeza.mobile.AppModel

internal class FontSizeChange(
    private val prefs: SharedPreferences,
    private val fontSize: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(size: Float) = changeFontSize(prefs, fontSize, size)
}

/** The same clamp (9 to 24) and pref key as AppModel.updateTerminalFontSize. */
internal fun changeFontSize(prefs: SharedPreferences, state: MutableFloatState, size: Float) {
    val clamped = size.coerceIn(9f, 24f)
    state.floatValue = clamped
    prefs.edit { putFloat(AppModel.FONT_SIZE_KEY, clamped) }
}
