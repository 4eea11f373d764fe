/*
 * Supplies the fixed "Message" text composable used as an input placeholder.
 */
package dev.renbeza.mobile.terminal

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import dev.renbeza.core.TerminalKey

private val messagePlaceholder: @Composable () -> Unit = {
    Text("Message")
}

/** The message field under an agent pane: its text goes to the pane followed by Return. */
@Composable
internal fun Composer(terminal: RemoteTerminal, modifier: Modifier = Modifier) {
    var text by rememberSaveable { mutableStateOf("") }
    fun submit() {
        if (text.isEmpty()) return
        terminal.send(text)
        terminal.send(TerminalKey.enter)
        text = ""
    }
    Row(modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            placeholder = messagePlaceholder,
            maxLines = 4,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { submit() }),
            modifier = Modifier.weight(1f).testTag("composer"),
        )
        IconButton(onClick = ::submit, enabled = text.isNotEmpty()) {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
        }
    }
}
