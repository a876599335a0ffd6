/*
 * Holds a light and a dark colour; current picks one by MaterialTheme.colors.isLight during
 * composition, and dark defaults to light.
 */
package org.jetbrains.crystal.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

data class ThemeColor(val light: Color, val dark: Color = light) {
    val current: Color
        @Composable @JvmName("getCurrent") get() = if (MaterialTheme.colors.isLight) light else dark
}
