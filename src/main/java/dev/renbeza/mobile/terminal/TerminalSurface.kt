/*
 * Provides the label and icon composables for open-link and copy-link actions, pairing each icon
 * with a text label.
 */
/*
 * Hosts a Termux TerminalView inside Compose for a RemoteTerminal and routes pinch-zoom, taps and
 * link presses through a SurfaceClient. The client is built once inside the view factory, so it
 * reads font size and handlers through rememberUpdatedState holders that always give the newest
 * values. A long-pressed link stores its url and touch position, and that stored pair drives a
 * dropdown to open or copy the link. Font size reaches the view through applyFontSize, which turns
 * sp into pixels and skips repeat calls. The typeface is built on first use and then kept in a
 * top-level cache.
 */
package dev.renbeza.mobile.terminal

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.MotionEvent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.termux.terminal.TerminalSession
import com.termux.view.TerminalView
import com.termux.view.TerminalViewClient
import dev.renbeza.core.TerminalKey
import kotlin.math.roundToInt

private val openLinkLabel: @Composable () -> Unit = {
    Text("Open link")
}

/**
 * A null content description leaves the label to speak for the item, and AutoMirrored flips the
 * arrow in right-to-left layouts.
 */
private val openLinkIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null)
}

private val copyLinkLabel: @Composable () -> Unit = {
    Text("Copy link")
}

private val copyLinkIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ContentCopy, contentDescription = null)
}

/**
 * Renders a [RemoteTerminal]'s session full-size, with a context menu for
 * long-pressed links.
 *
 * Pinch-zoom, taps and link presses are plumbed via the per-view [SurfaceClient].
 */
@Composable
fun TerminalSurface(
    terminal: RemoteTerminal,
    fontSize: Float,
    onFontSizeChange: (Float) -> Unit,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The client lambdas below read `.value` when they are called, so a new font size or callback
    // takes effect without rebuilding the client.
    val currentFontSize = rememberUpdatedState(fontSize)
    val currentOnFontSizeChange = rememberUpdatedState(onFontSizeChange)
    val currentOnTap = rememberUpdatedState(onTap)
    val context = LocalContext.current
    // Keyed on terminal, so switching terminals drops any open link menu. It holds the url and the
    // press position in pixels, or null when no menu is shown.
    var linkMenu by remember(terminal) { mutableStateOf<Pair<String, IntOffset>?>(null) }

    // Pull focus into the TerminalView whenever the active terminal changes.
    // Waiting one frame lets the AndroidView be mounted first.
    LaunchedEffect(terminal) {
        withFrameNanos { Unit }
        terminal.focusView()
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Remembered so the View is only rebuilt when its inputs change.
        val factory = remember(terminal, currentFontSize, currentOnFontSizeChange, currentOnTap, fontSize) {
            { ctx: Context ->
                TerminalView(ctx, null).apply {
                    setBackgroundColor(0xFF0D0E10.toInt())
                    isFocusable = true
                    isFocusableInTouchMode = true
                    // Long-press coordinates are truncated to Ints for the menu offset, so x =
                    // 120.7 becomes 120.
                    val client = SurfaceClient(
                        terminal = terminal,
                        currentFontSizeSp = { currentFontSize.value },
                        onFontSizeChange = { currentOnFontSizeChange.value(it) },
                        onTap = { currentOnTap.value() },
                        onOpenLink = { url -> openLink(ctx, url) },
                        onLinkLongPress = { url, x, y -> linkMenu = url to IntOffset(x.toInt(), y.toInt()) },
                    )
                    client.setView(this)
                    terminalViewClient = client
                    applyFontSize(this, fontSize)
                    typeface = terminalTypeface(ctx)
                    // Registers this view with the terminal. The onRelease lambda below undoes
                    // this through terminal.detach when the view leaves composition.
                    terminal.attach(this)
                    attachSession(terminal.session)
                }
            }
        }
        val onRelease = remember(terminal) { { view: TerminalView -> terminal.detach(view) } }
        // Runs on recomposition. When the pixel size has not changed, applyFontSize returns early,
        // so repeated updates cost little.
        val update = remember(fontSize) { { view: TerminalView -> applyFontSize(view, fontSize) } }
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = factory,
            onRelease = onRelease,
            update = update,
        )
        // The menu is composed only while linkMenu is set. Clearing it from any action removes the
        // whole menu.
        linkMenu?.let { (url, position) ->
            Box(modifier = remember(position) { Modifier.offset { position } }) {
                val dismiss = remember { { linkMenu = null } }
                val openLinkHandler = remember(context, url) {
                    { linkMenu = null; openLink(context, url) }
                }
                val copyLink: () -> Unit = remember(context, url) {
                    {
                        linkMenu = null
                        // If no clipboard service is returned, the menu still closes and nothing
                        // is copied.
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        clipboard?.setPrimaryClip(ClipData.newPlainText("Link", url))
                    }
                }
                // expanded is always true because visibility is decided by whether linkMenu is
                // set, not by this flag.
                DropdownMenu(
                    expanded = true,
                    onDismissRequest = dismiss,
                ) {
                    // Shows the url as a header above the actions. It does not wrap, is cut to two
                    // lines with an ellipsis and is at most 280dp wide.
                    Text(
                        text = url,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        modifier = Modifier
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                            .widthIn(max = 280.dp),
                    )
                    DropdownMenuItem(
                        text = openLinkLabel,
                        onClick = openLinkHandler,
                        leadingIcon = openLinkIcon,
                    )
                    DropdownMenuItem(
                        text = copyLinkLabel,
                        onClick = copyLink,
                        leadingIcon = copyLinkIcon,
                    )
                }
            }
        }
    }
}

/**
 * Shared by every TerminalSurface. The first call to terminalTypeface fills it, and later calls
 * return it.
 */
private var cachedTypeface: Typeface? = null

/**
 * Builds the terminal font once and caches it: JetBrains Mono with a symbols
 * font and the system monospace as fallbacks on API 29+, plain JetBrains Mono before.
 */
private fun terminalTypeface(context: Context): Typeface {
    // When the cache is already set, the context passed in is never used, so the first caller's
    // resources decide the font.
    cachedTypeface?.let { return it }
    val resources = context.resources
    // On API 29+, a glyph that JetBrains Mono lacks is looked up in Noto Sans Symbols 2 and then
    // in the system monospace family.
    val typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val primary = FontFamily.Builder(
            Font.Builder(resources, com.termux.view.R.font.jetbrains_mono_regular).build(),
        ).build()
        val symbols = FontFamily.Builder(
            Font.Builder(resources, com.termux.view.R.font.noto_sans_symbols2_regular).build(),
        ).build()
        Typeface.CustomFallbackBuilder(primary)
            .addCustomFallback(symbols)
            .setSystemFallback("monospace")
            .build()
    } else {
        // Before API 29, only the primary font is loaded from resources.
        resources.getFont(com.termux.view.R.font.jetbrains_mono_regular)
    }
    cachedTypeface = typeface
    return typeface
}

private fun applyFontSize(view: TerminalView, sp: Float) {
    // Converts sp to pixels using the display metrics. For example, 14sp with a scale of 2.625
    // gives 36.75, which rounds to 37.
    val px = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        sp,
        view.resources.displayMetrics,
    ).roundToInt()
    // The view's tag stores the last pixel size applied. The tag starts out null, so the first
    // call always sets the size. A call that rounds to the same pixel size, such as 14sp then
    // 14.1sp, skips setTextSize.
    if (view.tag == px) return
    view.tag = px
    view.setTextSize(px)
}

/** Opens [url] in whatever app handles it; a url nothing handles is dropped. */
internal fun openLink(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
    }
}

/**
 * The view's client: a tap opens a link under the finger or else reports the tap, a long press on
 * a link offers its menu, a pinch scales the font size, and a letter typed while ctrl is latched
 * goes out as its control code and releases the latch.
 */
internal class SurfaceClient(
    private val terminal: RemoteTerminal,
    private val currentFontSizeSp: () -> Float,
    private val onFontSizeChange: (Float) -> Unit,
    private val onTap: () -> Unit,
    private val onOpenLink: (String) -> Unit,
    private val onLinkLongPress: (url: String, x: Float, y: Float) -> Unit,
) : TerminalViewClient {
    private var view: TerminalView? = null

    fun setView(view: TerminalView) {
        this.view = view
    }

    override fun onScale(scale: Float): Float {
        // Small pinches accumulate until they make a whole step; the size is then set from the
        // current one and the scale starts over.
        if (scale in 0.9f..1.1f) return scale
        onFontSizeChange(currentFontSizeSp() * scale)
        return 1f
    }

    override fun onSingleTapUp(e: MotionEvent) {
        linkAt(e)?.let(onOpenLink) ?: onTap()
    }

    override fun onLongPress(event: MotionEvent): Boolean {
        val url = linkAt(event) ?: return false
        onLinkLongPress(url, event.x, event.y)
        return true
    }

    override fun readControlKey(): Boolean = terminal.ctrlLatched

    override fun onCodePoint(codePoint: Int, ctrlDown: Boolean, session: TerminalSession): Boolean {
        if (!ctrlDown) return false
        terminal.ctrlLatched = false
        terminal.send(TerminalKey.control(codePoint.toChar()) ?: String(Character.toChars(codePoint)))
        return true
    }

    /** The link whose text lies under the event, if any. */
    private fun linkAt(e: MotionEvent): String? {
        val view = view ?: return null
        val line = view.lineAt(e.y) ?: return null
        val column = view.columnAt(e.x)
        return LINK.findAll(line).firstOrNull { column in it.range }?.value
    }

    private companion object {
        val LINK = Regex("""https?://[^\s<>"']+""")
    }
}
