/*
 * Delegates entirely to MainMenuAnchorIcon, passing the tooltip text through unchanged.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable

@Composable
internal fun MainMenuAnchorTooltip(tooltip: String) {
  MainMenuAnchorIcon(tooltip)
}
