/*
 * Pairs a placed child with its position and tests whether a drag point lands inside it, after
 * shrinking each side by the placeable's blind zone.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.geometry.Offset

internal class Reorderable(
    val position: IntOffset,
    val placeable: Placeable,
) {

    /**
     * The dragged item is drawn above its siblings.
     */
    val zIndex: Float = if (placeable.isDragged()) 1f else 0f

    fun containsDragPoint(dragPointOffset: Offset): Boolean {
        // Non-reorderable items and the dragged item itself never count as drop targets.
        if (!placeable.isReorderable() || placeable.isDragged()) return false

        val dragPoint = dragPointOffset.toIntOffset()

        val blindZoneSize = placeable.getBlindZoneSize()
        val blindZone = IntOffset(blindZoneSize, blindZoneSize)
        val startPoint = position + blindZone
        // Example: position (0,0), size 100x40, blind zone 10 accepts (10,10) to (90,30), edges
        // included.
        val endPoint = IntOffset(
            x = position.x + placeable.width,
            y = position.y + placeable.height
        ) - blindZone

        return dragPoint.x >= startPoint.x &&
                dragPoint.y >= startPoint.y &&
                dragPoint.x <= endPoint.x &&
                dragPoint.y <= endPoint.y
    }

}
