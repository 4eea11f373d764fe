/*
 * Chooses between a large and a standard Material top app bar from the window's height in dp. The
 * same title, icon, actions and scroll behavior are passed to either one.
 */
package dev.renbeza.mobile.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp

/**
 * Threshold in dp. Only heights strictly below it count as compact, so a height of exactly 480 dp
 * gets the large bar.
 */
private const val COMPACT_HEIGHT_DP = 480

/**
 * True when the available height is short, as with a phone turned sideways.
 */
@Composable
fun isCompactHeight(): Boolean {
    val density = LocalDensity.current
    with(density) {
        // containerSize is in pixels, and converting it with the current density keeps the
        // threshold independent of screen density. For example, 960 px at density 2 is 480 dp.
        val height = LocalWindowInfo.current.containerSize.height.toDp()
        return height < COMPACT_HEIGHT_DP.dp
    }
}

/**
 * A [LargeTopAppBar], or a plain [TopAppBar] when the window is too short for
 * the large one.
 */
@Composable
fun AdaptiveTopAppBar(
    title: @Composable () -> Unit,
    scrollBehavior: TopAppBarScrollBehavior,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    if (isCompactHeight()) {
        TopAppBar(
            title = title,
            navigationIcon = navigationIcon,
            actions = actions,
            scrollBehavior = scrollBehavior,
        )
    } else {
        LargeTopAppBar(
            title = title,
            navigationIcon = navigationIcon,
            actions = actions,
            scrollBehavior = scrollBehavior,
        )
    }
}
