/*
 * Function object that passes a new size to changeFontSize along with the bound preferences and
 * state.
 */
package dev.renbeza.mobile.terminal

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState

private class FontSizeChange(
    private val prefs: SharedPreferences,
    private val fontSize: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(p1: Float) = changeFontSize(prefs, fontSize, p1)
}
