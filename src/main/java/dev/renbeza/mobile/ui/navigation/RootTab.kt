/*
 * Defines the fixed set of root tabs with their labels and icons, and declaration order sets each
 * tab's ordinal and its position in entries.
 */
package dev.renbeza.mobile.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome as FilledAutoAwesome
import androidx.compose.material.icons.filled.Layers as FilledLayers
import androidx.compose.material.icons.filled.Settings as FilledSettings
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** The three root tabs. Each has an outlined icon for the
 *  unselected state and a filled icon for the selected state. */
enum class RootTab(val label: String, val icon: ImageVector, val selectedIcon: ImageVector) {
    /**
     * Filled icons are imported under aliases because the outlined and filled sets use the same
     * simple names, such as Layers.
     */
    Spaces("Spaces", Icons.Outlined.Layers, Icons.Filled.FilledLayers),
    Agents("Agents", Icons.Outlined.AutoAwesome, Icons.Filled.FilledAutoAwesome),
    Settings("Settings", Icons.Outlined.Settings, Icons.Filled.FilledSettings),
}
