package org.jetbrains.crystal.dragAndDrop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.IntOffset
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The parent data of a reorderable item: whether it is the one being dragged, and whether it has
 * the focus.
 */
interface ReorderableTargetState : ParentDataModifier {
    val isDragged: Boolean
    val hasFocus: Boolean
}

internal fun Placeable.isReorderable(): Boolean = parentData is ReorderableTargetState

internal fun Placeable.isDragged(): Boolean = (parentData as? ReorderableTargetState)?.isDragged == true

/**
 * The margin inside an item's edges where the drag point doesn't count yet, so that an item
 * doesn't swap back and forth at its border: a quarter of its smaller side.
 */
internal fun Placeable.getBlindZoneSize(): Int = min(width, height) / 4

internal fun Offset.toIntOffset(): IntOffset = IntOffset(x.roundToInt(), y.roundToInt())
