/*
 * Draws a rounded rectangle in a fixed color behind the content while any flag is set.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Dp

internal class DefaultIndicationNode(
    interactionSource: InteractionSource,
    private val backgroundColor: Color,
    private val cornerRadius: Dp,
) : AbstractIndicationNode(interactionSource) {

    override fun ContentDrawScope.draw() {
        if (isPressed || isHovered || isFocused) {
            // Uses the draw scope's density, so 4.dp at density 2 gives 8px for both corner axes.
            val radius = cornerRadius.toPx()

            drawRoundRect(
                color = backgroundColor,
                size = size,
                cornerRadius = CornerRadius(radius, radius),
            )
        }

        // Runs after the rectangle, so content paints on top of it.
        drawContent()
    }
}
