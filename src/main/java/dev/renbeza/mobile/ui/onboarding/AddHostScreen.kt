/*
 * Builds the onboarding screen that pairs this app with a host. AddHostScreen lays out the header
 * and an optional back button around AddHostForm, which owns the input state and runs the pairing.
 * A scanned QR code, a pasted link or a typed address and code all lead to the local pair
 * function. It calls Pairing.claim in a coroutine, passes the resulting host to model.addHost and
 * then calls onPaired. Errors become a ConnectionFailure shown by FailureCard, and the isPairing
 * flag disables the inputs so only one claim runs at a time.
 */
package dev.renbeza.mobile.ui.onboarding

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import dev.renbeza.core.Pairing
import dev.renbeza.core.PairingCode
import dev.renbeza.core.PairingLink
import dev.renbeza.mobile.AppModel
import dev.renbeza.mobile.ui.theme.LocalActivityColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Full-screen wrapper around [AddHostForm], with an optional back button when [onDone] is given.
 */
@Composable
fun AddHostScreen(
    model: AppModel,
    onDone: (() -> Unit)? = null,
) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        // The insets are applied before verticalScroll, so the scrolling area already excludes the
        // system bars and the keyboard. This keeps the lower fields reachable when the keyboard
        // opens.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding()
                .verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopCenter,
        ) {
            // widthIn caps the content at 520dp on wide screens, and the fillMaxWidth that follows
            // fills only up to that cap. animateContentSize smooths the height change when the
            // manual section or the failure card appears.
            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .animateContentSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // The back row exists only when a caller supplies onDone; otherwise a 32dp spacer
                // keeps the icon clear of the top edge.
                if (onDone != null) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        IconButton(onClick = onDone) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                } else {
                    Spacer(Modifier.height(32.dp))
                }

                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Psychology,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }

                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Add a host",
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        "On the PC or VPS, run `renbeza pair` or open Settings › Devices in the panel, then scan its QR code.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }

                // remember(onDone) keeps one callback instance until onDone changes. With no
                // onDone, a successful pairing does nothing here beyond the model.addHost call
                // made inside the form.
                AddHostForm(
                    model = model,
                    onPaired = remember(onDone) { { onDone?.invoke() } },
                )
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/**
 * The pairing flow: a scanned or pasted pairing link first, with a manual address and
 * code as a fallback.
 */
@Composable
fun AddHostForm(
    model: AppModel,
    onPaired: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The text fields and toggles use rememberSaveable, so they survive activity recreation.
    var linkText by rememberSaveable { mutableStateOf("") }
    var address by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // isPairing and failure use plain remember, so after recreation they start as false and null.
    // The coroutine scope that runs the claim belongs to the same composition.
    var isPairing by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<ConnectionFailure?>(null) }
    var showsHelp by rememberSaveable { mutableStateOf(false) }
    var manual by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current

    // A link handed over through the model is moved into the field once.
    val pendingPairingLink = model.pendingPairingLink
    // The effect is keyed on the value read during composition, so a new link from the model
    // restarts it. It re-reads the model, copies the link into the field and clears the model's
    // copy. Clearing changes the key to null, and the rerun then finds null and does nothing, so
    // each link is consumed once.
    LaunchedEffect(pendingPairingLink) {
        model.pendingPairingLink?.let {
            linkText = it
            model.pendingPairingLink = null
        }
    }

    // The link is parsed again on every recomposition from the current text. A null result means
    // the text is not a pairing link, and that drives the error state, the supporting text and
    // whether the Pair button shows.
    val parsedLink = PairingLink.parse(linkText)
    // Computed once per composition. For example, "Google" and "Pixel 8" give "Google Pixel 8",
    // two equal values collapse to one through distinct, and two blank values fall back to
    // "Android".
    val deviceName = remember {
        listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
            .ifBlank { "Android" }
    }

    // A null link selects the manual address-and-code path. The isPairing guard drops repeat taps
    // or key presses while a claim is in flight.
    fun pair(link: PairingLink?) {
        if (isPairing) return
        // Clearing focus hides the keyboard, and clearing the old failure keeps a stale card from
        // showing beside the progress state.
        focus.clearFocus()
        failure = null
        isPairing = true
        scope.launch {
            try {
                // The link path sends the parsed PairingLink. The manual path trims only the
                // address and passes the code exactly as typed.
                val host = if (link != null) {
                    Pairing.claim(link, deviceName)
                } else {
                    Pairing.claim(address.trim(), code, deviceName)
                }
                // The host is stored before onPaired runs, so it is already in the model when the
                // caller reacts.
                model.addHost(host)
                onPaired()
            } catch (e: CancellationException) {
                // Cancellation is passed on rather than shown as a failure.
                throw e
            } catch (e: Exception) {
                // The failure names the link's first URL as the target. It falls back to the
                // trimmed address when there is no link or the link has no URLs.
                failure = connectionFailure(e, link?.urls?.firstOrNull() ?: address.trim())
            } finally {
                // Runs on success, failure and cancellation alike, so the inputs are never left
                // disabled.
                isPairing = false
            }
        }
    }

    // The callback returns early when the scan result has no contents, as when the scanner is
    // closed without a code.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result.contents ?: return@rememberLauncherForActivityResult
        // The scanned text goes into the field even if it does not parse, so the user can see what
        // was read.
        linkText = contents
        val link = PairingLink.parse(contents)
        // A valid link starts pairing at once, with no extra tap. Any other QR code only produces
        // a failure message.
        if (link != null) {
            pair(link)
        } else {
            failure = ConnectionFailure("That QR code is not a renbeza pairing link.")
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .animateContentSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The scanner is limited to QR codes, with the beep turned off and orientation unlocked.
        // The button is disabled while a claim runs.
        Button(
            onClick = {
                scanner.launch(
                    ScanOptions()
                        .setDesiredBarcodeFormats("QR_CODE")
                        .setPrompt("Scan the pairing QR code")
                        .setBeepEnabled(false)
                        .setOrientationLocked(false)
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = !isPairing,
        ) {
            Text("Scan QR code")
        }

        // Editing the link clears any failure. The error state applies only to non-blank text that
        // fails to parse, so an empty field is not marked.
        OutlinedTextField(
            value = linkText,
            onValueChange = {
                linkText = it
                failure = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("pairingLink"),
            enabled = !isPairing,
            isError = linkText.isNotBlank() && parsedLink == null,
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Go,
            ),
            keyboardActions = KeyboardActions(onGo = {
                if (parsedLink != null) pair(parsedLink)
            }),
            label = { Text("Pairing link") },
            placeholder = { Text(SERVER_HINT) },
            supportingText = {
                if (parsedLink != null) {
                    // The code is shown in groups of five joined by dashes; for example,
                    // "ABCDE12345XY" displays as "ABCDE-12345-XY". This is display only, and the
                    // link passed to pair keeps its own code.
                    Text("${parsedLink.name} · code ${parsedLink.code.chunked(5).joinToString("-")}")
                } else if (linkText.isNotBlank()) {
                    Text("Not a renbeza pairing link")
                }
            },
            maxLines = 4,
            shape = MaterialTheme.shapes.large,
        )

        // The Pair button for a link appears only once the current text parses.
        if (parsedLink != null) {
            PairButton(
                label = "Pair with ${parsedLink.name}",
                isPairing = isPairing,
                onClick = { pair(parsedLink) },
            )
        }

        // Toggles the manual section; the flag is saveable, so the section stays open across
        // recreation.
        TextButton(
            onClick = { manual = !manual },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Type an address and code instead", modifier = Modifier.weight(1f))
            Icon(
                if (manual) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = null,
            )
        }

        AnimatedVisibility(manual) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                OutlinedTextField(
                    value = address,
                    onValueChange = {
                        address = it
                        failure = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("hostAddress"),
                    enabled = !isPairing,
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Next,
                    ),
                    label = { Text("Host address") },
                    placeholder = { Text(SERVER_HINT) },
                    singleLine = true,
                    shape = MaterialTheme.shapes.large,
                )

                // The keyboard is set to uppercase ASCII input without autocorrect.
                OutlinedTextField(
                    value = code,
                    onValueChange = {
                        code = it
                        failure = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("pairingCode"),
                    enabled = !isPairing,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Go,
                    ),
                    keyboardActions = KeyboardActions(onGo = {
                        if (address.isNotBlank()) pair(null)
                    }),
                    label = { Text("Pairing code") },
                    placeholder = { Text("From the host's panel") },
                    singleLine = true,
                    shape = MaterialTheme.shapes.large,
                )

                // The button is enabled only for a non-blank address and a code that
                // PairingCode.isValid accepts after PairingCode.normalize.
                PairButton(
                    label = "Pair",
                    isPairing = isPairing,
                    enabled = address.isNotBlank() && PairingCode.isValid(PairingCode.normalize(code)),
                    onClick = { pair(null) },
                )
            }
        }

        // Visibility follows failure, but the content is still composed during the exit animation
        // after failure becomes null. The let guards that case.
        AnimatedVisibility(
            visible = failure != null,
            enter = fadeIn() + slideInVertically { it / 3 },
            exit = fadeOut(),
        ) {
            failure?.let { FailureCard(it) }
        }

        // The help text toggles with showsHelp and uses the same hint string as the field
        // placeholders.
        ElevatedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                TextButton(onClick = { showsHelp = !showsHelp }, modifier = Modifier.fillMaxWidth()) {
                    Text("How the phone reaches your PC", modifier = Modifier.weight(1f))
                    Icon(
                        if (showsHelp) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                        contentDescription = null,
                    )
                }
                AnimatedVisibility(showsHelp) {
                    Text(
                        SERVER_HINT,
                    )
                }
            }
        }
    }
}

/**
 * Combines the caller's enabled flag with isPairing, so the button is disabled while any claim
 * runs. During pairing the icon becomes a spinner and the label becomes "Pairing…", kept to one
 * line so a long host name cannot wrap.
 */
@Composable
private fun PairButton(
    label: String,
    isPairing: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    FilledTonalButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        enabled = enabled && !isPairing,
    ) {
        if (isPairing) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Icon(Icons.Outlined.Link, contentDescription = null)
        }
        Spacer(Modifier.size(8.dp))
        Text(if (isPairing) "Pairing…" else label, maxLines = 1)
    }
}

/**
 * Shows the message in the theme's blocked colour. When the failure has a refusedHost, it adds
 * AllowedHostsExplanation for that host below the message.
 */
@Composable
fun FailureCard(failure: ConnectionFailure, modifier: Modifier = Modifier) {
    val warning = LocalActivityColors.current.blocked
    ElevatedCard(modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Icon(Icons.Outlined.WarningAmber, contentDescription = null, tint = warning)
                Text(
                    failure.message,
                    color = warning,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            failure.refusedHost?.let { AllowedHostsExplanation(it) }
        }
    }
}

/**
 * Used as the placeholder for both the pairing link and host address fields, and as the body of
 * the help card.
 */
const val SERVER_HINT = "http://192.168.1.20:4780 or https://box.tailnet.ts.net"
