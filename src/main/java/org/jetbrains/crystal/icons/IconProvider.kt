/*
 * Composition local for an icon-drawing function taking a path, size, modifier and tint; reading
 * it with no provided value fails.
 */
package org.jetbrains.crystal.icons

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

val LocalIconPainter = compositionLocalOf<(@Composable (
    path: String,
    width: Dp,
    height: Dp,
    modifier: Modifier,
    tint: Color
) -> Unit)?> {
    error("No IconPainter")
}
