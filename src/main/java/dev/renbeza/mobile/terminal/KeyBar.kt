/*
 * Defines two RowScope label lambdas that both render "ctrl" in medium-weight monospace; the
 * RowScope receiver matches Material button content slots.
 */
/*
 * Draws a horizontally scrolling row of buttons that send special key codes to a RemoteTerminal.
 * Every button except ctrl routes its click through the local tap wrapper, which does three things
 * in order: it vibrates, clears terminal.ctrlLatched, and then runs the key's action. The ctrl
 * button alone flips that latch, so the latch stays armed only until the next other key is
 * pressed. The buttons are built from three private composables, and the two text-based ones share
 * KeyPadding.
 */
package dev.renbeza.mobile.terminal

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardReturn
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardHide
import androidx.compose.material.icons.filled.KeyboardTab
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.renbeza.core.TerminalKey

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

/**
 * Row of special terminal keys shown above the soft keyboard.
 */
@Composable
fun KeyBar(
    terminal: RemoteTerminal,
    isAgent: Boolean,
    isKeyboardVisible: Boolean,
    toggleKeyboard: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The view is read during composition because a CompositionLocal cannot be read inside the
    // click lambdas, which run later.
    val view = LocalView.current
    // Every key press gives haptic feedback and releases the ctrl latch before acting.
    fun tap(action: () -> Unit): () -> Unit = {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        terminal.ctrlLatched = false
        action()
    }

    // The row is wider than most screens: it holds 14 keys when isAgent is true and 10 when it is
    // false, so horizontalScroll lets the user swipe to reach the rest.
    Row(
        modifier = modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its description both follow isKeyboardVisible, so each names what a press
        // will do next. Wrapping the toggle in tap means hiding the keyboard also disarms ctrl.
        IconKey(
            if (isKeyboardVisible) Icons.Filled.KeyboardHide else Icons.Filled.Keyboard,
            if (isKeyboardVisible) "Hide keyboard" else "Show keyboard",
            onClick = tap(toggleKeyboard),
        )
        // Quick answers for an agent's numbered choices.
        if (isAgent) {
            // Each string is used three ways: as the key's face, as part of its description, and
            // as the payload. For example, the "2" key reads "Answer 2" and sends "2".
            listOf("1", "2", "3").forEach { n ->
                TextKey(n, "Answer $n", onClick = tap { terminal.send(n) })
            }
            // This Return key exists only in agent mode; the common keys below include no Enter.
            IconKey(Icons.AutoMirrored.Filled.KeyboardReturn, "Return", onClick = tap { terminal.send(TerminalKey.enter) })
        }

        TextKey("esc", "Escape", onClick = tap { terminal.send(TerminalKey.escape) })
        IconKey(Icons.Filled.KeyboardTab, "Tab", onClick = tap { terminal.send(TerminalKey.tab) })
        // The Tab icon is reused and turned 180 degrees to point the other way for Shift Tab.
        IconKey(Icons.Filled.KeyboardTab, "Shift Tab", iconRotation = 180f, onClick = tap { terminal.send(TerminalKey.shiftTab) })

        // Toggles the latch instead of clearing it like the other keys.
        CtrlKey(terminal.ctrlLatched, onClick = {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            terminal.ctrlLatched = !terminal.ctrlLatched
        })
        // ^C sends its own TerminalKey.ctrlC code, so it works whatever the latch state is, and
        // tap still clears the latch.
        TextKey("^C", "Control C", onClick = tap { terminal.send(TerminalKey.ctrlC) })

        // The four arrow keys send cursor codes and, like every tapped key, disarm ctrl first.
        IconKey(Icons.Filled.ArrowUpward, "Up", onClick = tap { terminal.send(TerminalKey.up) })
        IconKey(Icons.Filled.ArrowDownward, "Down", onClick = tap { terminal.send(TerminalKey.down) })
        IconKey(Icons.Filled.KeyboardArrowLeft, "Left", onClick = tap { terminal.send(TerminalKey.left) })
        IconKey(Icons.Filled.KeyboardArrowRight, "Right", onClick = tap { terminal.send(TerminalKey.right) })
    }
}

/** A key drawn as an icon; the label is its content description. */
@Composable
private fun IconKey(
    icon: ImageVector,
    label: String,
    iconRotation: Float = 0f,
    onClick: () -> Unit,
) {
    // The fixed 48 by 40 dp size makes every icon key the same width, whichever glyph it shows.
    FilledTonalIconButton(
        onClick = onClick,
        modifier = Modifier.size(width = 48.dp, height = 40.dp),
        shape = IconButtonDefaults.filledShape,
    ) {
        Icon(
            icon,
            contentDescription = label,
            modifier = Modifier
                .size(20.dp)
                .rotate(iconRotation),
        )
    }
}

/** Text keys for the keys with no glyph: esc, ^C, and the option numbers. */
@Composable
private fun TextKey(title: String, label: String, onClick: () -> Unit) {
    // The semantics modifier gives the button a spoken label such as "Control C" alongside its
    // short visible title.
    FilledTonalButton(
        onClick = onClick,
        modifier = Modifier.semantics { contentDescription = label },
        contentPadding = KeyPadding,
    ) {
        Text(title, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace)
    }
}

/** The ctrl latch: filled while armed, outlined otherwise. */
@Composable
private fun CtrlKey(isOn: Boolean, onClick: () -> Unit) {
    // One modifier serves both branches, so the description and the selected flag stay the same
    // whichever button style is drawn. The selected flag exposes the latch state to accessibility
    // services.
    val semantics = Modifier.semantics {
        contentDescription = "Control"
        selected = isOn
    }
    // The armed state swaps the whole button type rather than just its colours.
    if (isOn) {
        Button(onClick = onClick, modifier = semantics, contentPadding = KeyPadding, content = ctrlButtonLabel)
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = semantics,
            colors = ButtonDefaults.outlinedButtonColors(),
            contentPadding = KeyPadding,
            content = ctrlOutlinedButtonLabel,
        )
    }
}

/**
 * TextKey and CtrlKey share this value so the text keys keep the same inner spacing. The zero
 * vertical padding leaves the key height to the button's own minimum.
 */
private val KeyPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
