/*
 * Lists the workspace's agent conversations on a pull-to-refresh screen and lets the user open an
 * agent's terminal or reply to it from a bottom sheet. AgentsScreen reads conversations, spaces
 * and errors from AppModel, groups rows by activity and renders each row with AgentRow. Opening a
 * row first asks the API for the agent's exact pane, with a timeout and a fallback to a tab id.
 * Tapping reply stores the conversation in screen state, which shows ReplySheet until it is
 * dismissed. ReplySheet sends text through the API, then refreshes the model and closes itself.
 */
package dev.renbeza.mobile.ui.agents

import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.renbeza.core.AgentActivity
import dev.renbeza.core.ApiClient
import dev.renbeza.core.ConversationSummary
import dev.renbeza.core.TabTarget
import dev.renbeza.mobile.AppModel
import dev.renbeza.mobile.ui.components.ActivityBadge
import dev.renbeza.mobile.ui.components.AdaptiveTopAppBar
import dev.renbeza.mobile.ui.components.ContentUnavailable
import dev.renbeza.mobile.ui.components.LoadingState
import dev.renbeza.mobile.ui.components.SectionHeader
import dev.renbeza.mobile.ui.components.activityColor
import dev.renbeza.mobile.ui.spaces.ErrorBanner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Top-level agents list: an error banner, then rows grouped as blocked, working and idle.
 * Navigation goes through onOpenTerminal, which takes a tab id and an optional pane id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentsScreen(
    model: AppModel,
    contentPadding: PaddingValues,
    onOpenTerminal: (tabId: String, paneId: String?) -> Unit,
) {
    // Its nested-scroll connection is attached to the Scaffold below, so scrolling the list
    // collapses the top bar.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    val scope = rememberCoroutineScope()
    var refreshing by remember { mutableStateOf(false) }
    // A non-null value shows the ReplySheet for that conversation. Its onDismiss resets it to
    // null.
    var replyingTo by remember { mutableStateOf<ConversationSummary?>(null) }
    // Set while a pane lookup is in flight so that repeated taps start only one lookup.
    var opening by remember { mutableStateOf(false) }
    val agents = model.agentConversations

    // Resolves the pane the agent occupies before navigating, and falls back
    // to the agent's own tab when that fails or takes too long.
    fun open(conversation: ConversationSummary) {
        // A tap that arrives during a pending lookup is dropped rather than queued.
        if (opening) return
        // Used when no pane can be resolved: the agent's tab id if it has a tab, otherwise the
        // conversation id itself.
        val fallbackTab = conversation.tab?.id ?: conversation.id
        val api = model.api
        // With no API client there is nothing to query, so navigation happens at once without a
        // pane.
        if (api == null) {
            onOpenTerminal(fallbackTab, null)
            return
        }
        opening = true
        scope.launch {
            val target: TabTarget? = try {
                // Gives up after 2000 ms; the timeout yields null and takes the same fallback path
                // as a failed lookup.
                withTimeoutOrNull(2000L) {
                    agentOpenTarget(api, conversation)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // Cleared before navigating on both paths, so the next tap is accepted.
            opening = false
            if (target != null) {
                onOpenTerminal(target.tab.id, target.paneId)
            } else {
                onOpenTerminal(fallbackTab, null)
            }
        }
    }

    // Insets are zeroed here. The top inset comes from the Scaffold's inner padding and the bottom
    // from the caller's contentPadding.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            AdaptiveTopAppBar(
                title = { Text("Agents") },
                scrollBehavior = scrollBehavior,
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // The indicator flag is set around the suspending refresh, so the spinner
                    // stays visible until model.refresh returns.
                    refreshing = true
                    model.refresh()
                    refreshing = false
                }
            },
            modifier = Modifier.fillMaxSize().padding(top = inner.calculateTopPadding()),
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                (model.error ?: model.conversationsError)?.let { message ->
                    ErrorBanner(
                        message = message,
                        isLoading = model.isLoading,
                        onRetry = { model.refreshAsync() },
                    )
                }
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(
                        bottom = contentPadding.calculateBottomPadding() + 16.dp,
                    ),
                ) {
                    // The placeholder appears only when no conversations error is set, so an error
                    // banner is never paired with an "empty" message. Before the first load it
                    // shows a spinner instead.
                    if (agents.isEmpty() && model.conversationsError == null) {
                        item(key = "empty") {
                            if (!model.loadedOnce) {
                                LoadingState()
                            } else {
                                ContentUnavailable(
                                    icon = Icons.Outlined.AutoAwesome,
                                    title = "No agents",
                                    description = "Agents started in this workspace show up here.",
                                )
                            }
                        }
                    }
                    // Fixed section order: blocked agents first, under "Needs you". An agent whose
                    // activity matches none of these three values gets no row.
                    val groups = listOf(
                        "Needs you" to AgentActivity.blocked,
                        "Working" to AgentActivity.working,
                        "Idle" to AgentActivity.idle,
                    )
                    for ((title, activity) in groups) {
                        val group = agents.filter { it.activity == activity }
                        // Empty sections are skipped entirely, header included.
                        if (group.isEmpty()) continue
                        // Header keys carry a "header:" prefix so they stay distinct from the
                        // conversation-id keys of the rows.
                        item(key = "header:$activity") { SectionHeader(title) }
                        items(group, key = { it.id }) { conversation ->
                            val spaceName = model.space(conversation.spaceId)?.name
                            AgentRow(
                                conversation = conversation,
                                spaceName = spaceName,
                                onClick = { open(conversation) },
                                onReply = { replyingTo = conversation },
                            )
                        }
                    }
                }
            }
        }
    }

    // Shown outside the Scaffold so the sheet overlays the whole screen.
    replyingTo?.let { conversation ->
        ReplySheet(
            model = model,
            conversation = conversation,
            onDismiss = { replyingTo = null },
        )
    }
}

/**
 * An agent entry: the title, the agent's `summary`, the last action, and a
 * steps progress bar, with a badge for the agent's activity.
 */
@Composable
private fun AgentRow(
    conversation: ConversationSummary,
    spaceName: String?,
    onClick: () -> Unit,
    onReply: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // done counts the finished steps and feeds both the progress bar and the "done/total" label.
    val steps = conversation.steps
    val done = steps.count { it.done }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    ListItem(
        modifier = modifier.clickable(onClick = onClick),
        leadingContent = { ActivityBadge(conversation.activity, modifier = Modifier.padding(top = 6.dp)) },
        headlineContent = {
            Text(conversation.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        supportingContent = {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // The agent's own one-liner.
                val summary = conversation.summary
                // Blank or missing summaries take no space in the row.
                if (!summary.isNullOrBlank()) {
                    Text(summary, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                val lastAction = conversation.lastAction
                if (!lastAction.isNullOrBlank()) {
                    Text(
                        lastAction,
                        style = MaterialTheme.typography.bodySmall,
                        color = muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // fill = false lets a long space name ellipsize and give up width, while the
                    // relative time next to it keeps its full text.
                    if (spaceName != null) {
                        Icon(
                            Icons.Outlined.Folder,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = muted,
                        )
                        Text(
                            spaceName,
                            style = MaterialTheme.typography.labelSmall,
                            color = muted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                    }
                    Text(
                        relativeTime(conversation.lastActivityAt),
                        style = MaterialTheme.typography.labelSmall,
                        color = muted,
                    )
                    // Pushes the progress bar and step counter to the trailing edge of the row.
                    Spacer(Modifier.weight(1f))
                    // Skipped when there are no steps, which also avoids dividing by zero. For
                    // example, 3 of 4 steps done gives progress 0.75 and the label "3/4".
                    if (steps.isNotEmpty()) {
                        LinearProgressIndicator(
                            progress = { done.toFloat() / steps.size },
                            modifier = Modifier.width(44.dp),
                        )
                        Text(
                            "$done/${steps.size}",
                            style = MaterialTheme.typography.labelSmall,
                            color = muted,
                        )
                    }
                }
            }
        },
        trailingContent = {
            IconButton(onClick = onReply) {
                Icon(
                    Icons.AutoMirrored.Outlined.Reply,
                    contentDescription = "Reply",
                    tint = when (conversation.activity) {
                        // A blocked agent's reply icon uses the activity colour, so it matches the
                        // badge; every other state uses the theme primary colour.
                        AgentActivity.blocked -> activityColor(AgentActivity.blocked)
                        else -> MaterialTheme.colorScheme.primary
                    },
                )
            }
        },
    )
}

/** A compact relative timestamp ("2 min. ago") for a row subtitle. */
private fun relativeTime(epochMillis: Double): String {
    // The Double timestamp is truncated to whole milliseconds before comparing it with the system
    // clock.
    val millis = epochMillis.toLong()
    val now = System.currentTimeMillis()
    // Anything under one minute old reads "just now". A timestamp slightly in the future gives a
    // negative difference and reads the same way. For example, 30 s ago gives "just now", and 5
    // minutes ago goes to DateUtils.
    if (now - millis < DateUtils.MINUTE_IN_MILLIS) return "just now"
    // Minute resolution with abbreviated relative formatting, so seconds are never shown.
    return DateUtils.getRelativeTimeSpanString(
        millis,
        now,
        DateUtils.MINUTE_IN_MILLIS,
        DateUtils.FORMAT_ABBREV_RELATIVE,
    ).toString()
}

/**
 * Reply to an agent: shows the agent's last action for context, and sends a
 * typed line into its pane. A blocked agent also gets the choice-menu digits
 * 1/2/3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReplySheet(
    model: AppModel,
    conversation: ConversationSummary,
    onDismiss: () -> Unit,
) {
    // Skipping the half-expanded state opens the sheet fully, so the text field and choice buttons
    // are visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    // Disables the inputs and blocks re-entry into send while a request is running.
    var isSending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }
    val isBlocked = conversation.activity == AgentActivity.blocked

    fun send(value: String, submit: Boolean) {
        // Without an API client the send is silently ignored. An empty value or a request already
        // in flight also returns early.
        val api = model.api ?: return
        if (value.isEmpty() || isSending) return
        isSending = true
        scope.launch {
            try {
                // The steps run in order: deliver the input, start a background refresh, animate
                // the sheet closed, then clear the caller's state. Calling onDismiss last lets the
                // hide animation finish before the sheet leaves composition.
                api.input(conversation.id, value, submit)
                model.refreshAsync()
                sheetState.hide()
                onDismiss()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the sheet stays open with the described error, and the typed text is
                // kept so it can be sent again.
                error = AppModel.describe(e)
            } finally {
                // Runs on success, failure and cancellation, so the inputs are always enabled
                // again.
                isSending = false
            }
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // Focus the text field on open, except for blocked agents, who
        // usually reply by tapping a choice.
        LaunchedEffect(Unit) {
            // runCatching absorbs a focus request that fails, for example when the field is not
            // yet attached.
            if (!isBlocked) runCatching { focusRequester.requestFocus() }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 0.dp)
                .navigationBarsPadding()
                .imePadding()
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                conversation.title,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // What the agent last said or did — the context to reply against.
            val lastAction = conversation.lastAction
            if (!lastAction.isNullOrBlank()) {
                Text(
                    lastAction,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Numbered choice-menu replies — resolves a "needs you" state
            // without opening the terminal.
            if (isBlocked) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each digit is sent on its own with submit = false, unlike typed replies,
                    // which are submitted.
                    listOf("1", "2", "3").forEach { choice ->
                        FilledTonalButton(
                            onClick = { send(choice, submit = false) },
                            enabled = !isSending,
                        ) { Text(choice, style = MaterialTheme.typography.titleMedium) }
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The IME Send action and the button both call send with submit = true. The field
                // grows to six lines before it scrolls.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.weight(1f).focusRequester(focusRequester),
                    enabled = !isSending,
                    placeholder = { Text("Reply") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { send(text, submit = true) }),
                    singleLine = false,
                    maxLines = 6,
                    shape = MaterialTheme.shapes.large,
                )
                // Needs non-blank text, so whitespace alone cannot be sent with this button.
                FilledIconButton(
                    onClick = { send(text, submit = true) },
                    enabled = !isSending && text.isNotBlank(),
                    modifier = Modifier.size(56.dp),
                ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send") }
            }
            // The last send error stays shown under the input until the sheet closes.
            error?.let { message ->
                Text(
                    message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** The agent's exact pane: the host resolves a conversation id to the tab and pane that run it. */
private suspend fun agentOpenTarget(api: ApiClient, conversation: ConversationSummary): TabTarget =
    api.target(conversation.id)
