/*
 * Runs a suspend block on a fixed delay from a composable, tying the loop to the host lifecycle so
 * the work stops whenever the screen leaves RESUMED.
 */
package dev.renbeza.mobile.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

/**
 * Short polling helper.
 *
 * - Polling only runs while the host lifecycle is RESUMED.
 * - The block runs once immediately on entering RESUMED, then every [intervalMillis] milliseconds.
 * - The loop restarts on each new lifecycle resume.
 * - `rememberUpdatedState` keeps the latest lambda without restarting the loop every recomposition.
 * - Set [enabled] = false to disable polling for one surface without rewriting call sites.
 *
 * The loop restarts when [key], the lifecycle or [enabled] changes.
 */
@Composable
fun PollWhileResumed(
    key: Any?,
    intervalMillis: Long,
    enabled: Boolean = true,
    block: suspend () -> Unit
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Read anew on each pass, so a lambda from a later recomposition is used at the next tick.
    val currentBlock by rememberUpdatedState(block)
    LaunchedEffect(key, lifecycle, enabled) {
        // Returning here skips repeatOnLifecycle entirely, so nothing runs until enabled changes.
        if (!enabled) return@LaunchedEffect
        // Cancels the running loop, including a block in progress, once the lifecycle drops below
        // RESUMED.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                currentBlock()
                // The delay starts after the block finishes, so a 200 ms block with a 1000 ms
                // interval starts roughly every 1200 ms.
                delay(intervalMillis)
            }
        }
    }
}
