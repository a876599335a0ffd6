/*
 * Defines three shared ThemeColor constants, start, middle and end, each built from a pair of
 * Compose colors, inside a data object singleton.
 */
package com.jetbrains.toolbox.ui.views.spotlight

import androidx.compose.ui.graphics.Color

import org.jetbrains.crystal.theme.ThemeColor

data object QuickAccessColors {

   val start = ThemeColor(
        Color(0xFFE1C6F2),
        Color(0xFF3D224E)
    )

   val middle = ThemeColor(
        Color(0xFFD3D3EE),
        Color(0xFF1D1832)
    )

   val end = ThemeColor(
        Color(0xFFD5DFF7),
        Color(0xFF17212D)
    )
}
