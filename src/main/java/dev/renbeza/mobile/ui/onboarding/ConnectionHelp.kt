/*
 * Renders the onboarding help that explains how to pair the phone and make the host reachable, and
 * turns a failed connection into a ConnectionFailure for the UI. connectionFailure passes a Host
 * header value only when the error is an HTTP 421, deriving it through hostHeader;
 * AllowedHostsExplanation shows such a value as the RENBEZA_ALLOWED_HOSTS line to add. HelpBlock
 * and Code are the shared building blocks: a titled column, and a selectable monospace line so
 * that commands can be copied.
 */
package dev.renbeza.mobile.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.renbeza.core.ApiException
import dev.renbeza.core.ServerAddress
import dev.renbeza.mobile.ui.theme.LocalActivityColors
import java.net.URI

/**
 * The pairing and connection instructions: how to pair, and which paths (Tailscale, the local
 * network, the relay) the phone can use to reach the host.
 */
@Composable
fun ConnectionHelp(modifier: Modifier = Modifier) {
    // Read once so that every paragraph below shares the same small body style and muted color.
    val body = MaterialTheme.typography.bodySmall
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "Pairing gives this phone a token for the host. The QR code lists the host's " +
                "addresses; the app tries them in order and falls back to the relay when none " +
                "answers.",
            color = muted,
            style = body
        )
        HelpBlock("Pair") {
            Text(
                "On the host run the command below, or open Settings › Devices in the panel, " +
                    "and scan the QR code:",
                color = muted,
                style = body
            )
            Code("renbeza pair")
        }
        HelpBlock("Tailscale") {
            Text(
                "With Tailscale on the PC and on this phone, in the same tailnet, run on the PC:",
                color = muted,
                style = body
            )
            Code("tailscale serve --bg 4780")
            Text(
                "and add https://<machine>.<tailnet>.ts.net to RENBEZA_PUBLIC_URLS so it is in " +
                    "the QR code.",
                color = muted,
                style = body
            )
        }
        HelpBlock("Local network") {
            Text(
                "Start the server with RENBEZA_HOST=0.0.0.0: its LAN addresses go into the " +
                    "QR code.",
                color = muted,
                style = body
            )
        }
        HelpBlock("Relay") {
            Text(
                "With RENBEZA_RELAY_URL set on the host, the phone reaches it from anywhere " +
                    "through your relay, end-to-end encrypted with the key from the QR code.",
                color = muted,
                style = body
            )
        }
        // Top alignment keeps the shield beside the first line of the warning when the text wraps.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null contentDescription makes the icon decorative, so accessibility services read
            // only the warning text next to it.
            Icon(
                Icons.Outlined.Shield,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = LocalActivityColors.current.blocked
            )
            Text(
                "The host serves real shells. Keep it off public networks: use Tailscale, " +
                    "your LAN or the relay.",
                color = LocalActivityColors.current.blocked,
                style = body
            )
        }
    }
}

@Composable
private fun HelpBlock(title: String, content: @Composable () -> Unit) {
    // The 4.dp spacing is tighter than the 12.dp between blocks, which keeps each title visually
    // attached to its own content.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
        content()
    }
}

@Composable
fun Code(text: String) {
    // The selection container lets the user long-press and copy the command instead of retyping
    // it.
    SelectionContainer {
        Text(text, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
    }
}

/** Maps a connection failure to what the UI should show. */
fun connectionFailure(error: Throwable, address: String): ConnectionFailure {
    // A null or blank message falls back to toString, which includes the exception class, so the
    // UI never shows an empty reason; a message of only spaces counts as missing.
    val message = error.message?.takeIf { it.isNotBlank() } ?: error.toString()
    // The safe cast gives null for any other error type, and null == 421 is false, so only an HTTP
    // error with status 421 sets this flag.
    val unknownHost = (error as? ApiException.Http)?.status == 421
    if (unknownHost) {
        // hostHeader can still return null here if the address does not parse, so callers must
        // handle a 421 without a hint.
        return ConnectionFailure(message, hostHeader(address))
    }
    // Every other failure carries only the message.
    return ConnectionFailure(message)
}

/**
 * Shown when the host answers with a 421 for the Host header the phone sent. This shows what to
 * add to `.env`.
 */
@Composable
fun AllowedHostsExplanation(host: String, modifier: Modifier = Modifier) {
    val body = MaterialTheme.typography.bodySmall
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Add this line to the .env of the renbeza repository on the PC:", color = muted, style = body)
        Code("RENBEZA_ALLOWED_HOSTS=$host")
        Text(
            "The value must match the Host header exactly: no scheme, and no port when going " +
                "through tailscale serve. Separate several names with commas. The server reads " +
                ".env only at startup, so restart it afterwards.",
            color = muted,
            style = body
        )
    }
}

/** The `host[:port]` value for RENBEZA_ALLOWED_HOSTS, with the default port dropped. */
fun hostHeader(address: String): String? = try {
    // An exception from parsing the address or building the URI is caught below, and the function
    // returns null rather than throwing.
    val server = ServerAddress(address)
    val uri = URI(server.baseUrl)
    val defaultPort = if (uri.scheme == "https") 443 else 80
    // A colon in server.host is taken to mean an IPv6 literal, which is bracketed so the port
    // separator stays unambiguous. For example, fd00::1 with port 8080 becomes [fd00::1]:8080.
    val host = if (":" in server.host) "[${server.host}]" else server.host
    // uri.port is -1 when the URL names no port, and in that case only the host is returned.
    if (uri.port != -1 && uri.port != defaultPort) "$host:${uri.port}" else host
} catch (e: Exception) {
    null
}
