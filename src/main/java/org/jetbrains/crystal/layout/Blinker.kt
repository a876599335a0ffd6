/*
 * Draws a gradient strip, as a Spacer with a brush background, pinned to one edge of a Box.
 * StartBlinker and EndBlinker pick the edge and whether the surface color or transparency comes
 * first. They pass this to HorizontalBlinker, which turns the two colors into a horizontal
 * gradient. Blinker then applies alignment, z-order, the background and the size.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.isSpecified
import org.jetbrains.crystal.geometry.getUnit

/**
 * Default strip width shared by the start, end and horizontal blinkers.
 */
val DEFAULT_BLINKER_SIZE = getUnit(2.5)

@Composable
internal fun BoxScope.StartBlinker(width: Dp = DEFAULT_BLINKER_SIZE, zIndex: Float = 1F) {
    // The surface color is first in the gradient and transparent is last, the reverse of
    // EndBlinker.
    HorizontalBlinker(
        alignment = Alignment.CenterStart,
        fromColor = MaterialTheme.colors.surface,
        toColor = Color.Transparent,
        width = width,
        zIndex = zIndex
    )
}

@Composable
internal fun BoxScope.EndBlinker(width: Dp = DEFAULT_BLINKER_SIZE, zIndex: Float = 1F) {
    // Transparent is first and the surface color is last, mirroring StartBlinker.
    HorizontalBlinker(
        alignment = Alignment.CenterEnd,
        fromColor = Color.Transparent,
        toColor = MaterialTheme.colors.surface,
        width = width,
        zIndex = zIndex
    )
}

@Composable
fun BoxScope.HorizontalBlinker(
    alignment: Alignment,
    fromColor: Color,
    toColor: Color,
    width: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1F
) {
    // Height is left unspecified here, so the strip spans the full height of the Box.
    Blinker(
        alignment = alignment,
        brush = Brush.horizontalGradient(listOf(fromColor, toColor)),
        width = width,
        zIndex = zIndex
    )
}

/**
 * With the default zIndex of 1, the strip draws above Box siblings that keep the default zIndex of
 * 0.
 */
@Composable
fun BoxScope.Blinker(
    alignment: Alignment,
    brush: Brush,
    height: Dp = Dp.Unspecified,
    width: Dp = Dp.Unspecified,
    zIndex: Float = 1F
) {
    // An unspecified dimension makes the blinker fill the parent along that axis
    val blinkerModifier = Modifier
        .align(alignment)
        .zIndex(zIndex)
        .background(brush = brush)
        .run { if (height.isSpecified) height(height) else fillMaxHeight() }
        .run { if (width.isSpecified) width(width) else fillMaxWidth() }
    // Spacer draws nothing itself, so everything visible comes from the modifier's background.
    Spacer(blinkerModifier)
}
