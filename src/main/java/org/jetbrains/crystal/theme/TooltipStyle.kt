/*
 * Groups the colours, corner radius and padding that LocalTooltipStyle hands to tooltips, and lets
 * borderColor be null.
 */
package org.jetbrains.crystal.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp

data class TooltipStyle(
    val backgroundColor: ThemeColor,
    val contentColor: ThemeColor,
    val borderColor: ThemeColor?,
    val cornerRadius: Dp,
    val paddingValues: PaddingValues
)
