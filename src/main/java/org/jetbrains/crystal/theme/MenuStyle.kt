/*
 * Groups the colors, corner radius and paddings a menu needs, with separate content and indication
 * colors for unsafe items. Every color is a ThemeColor carrying light and dark values.
 */
package org.jetbrains.crystal.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp

data class MenuStyle(
    val backgroundColor: ThemeColor,
    val indicationColor: ThemeColor,
    val contentColor: ThemeColor,
    val cornerRadius: Dp,
    val paddingValues: PaddingValues,
    val itemPaddingValues: PaddingValues,
    val separatorColor: ThemeColor,
    val separatorPadding: PaddingValues,
    val unsafeIndicationColor: ThemeColor,
    val unsafeContentColor: ThemeColor
)
