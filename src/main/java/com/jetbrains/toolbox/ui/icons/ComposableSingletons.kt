/*
 * Holds one Composable lambda, `lambda-1`, that forwards its five arguments unchanged, in the same
 * order, to IconKey.
 */
package com.jetbrains.toolbox.ui.icons

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal object `ComposableSingletons$IconPainterKt` {
  internal val `lambda-1`: @Composable (String, Dp, Dp, Modifier, Color) -> Unit =
    { key: String, containerSize: Dp, iconSize: Dp, modifier: Modifier, tint: Color -> IconKey(key, containerSize, iconSize, modifier, tint) }
}
