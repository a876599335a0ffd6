/*
 * Holds a resolved color and a corner radius and passes both to each DefaultIndicationNode it
 * creates.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.unit.Dp

class DefaultIndicationFactory(
    private val backgroundColor: Color,
    val cornerRadius: Dp,
) : AbstractIndicationFactory() {
    /**
     * Each call builds a new node for the given source.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode {
        return DefaultIndicationNode(
            interactionSource,
            backgroundColor,
            cornerRadius,
        )
    }
}
