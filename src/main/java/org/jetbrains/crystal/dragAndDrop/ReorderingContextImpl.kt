/*
 * Tracks one reordering gesture: start records the grab point, drag accumulates offset and
 * direction in observable state, end reports the move through onReorder and resets. Every call
 * does nothing while disabled.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

internal class ReorderingContextImpl(
    override val enabled: Boolean,
    private val onReorder: (Int, Int) -> Unit,
) : ReorderingContext {
    /**
     * -1 means no index chosen yet; reset restores it.
     */
    var fromIndex = -1
    var toIndex = -1
    var dragTargetReorderable: Reorderable? = null

    /**
     * Compose state, so readers recompose on each drag step.
     */
    var dragTargetState by mutableStateOf(DragTargetState())

    override val dragDirection: DragDirection
        get() = dragTargetState.dragDirection

    override fun start(pointerOffset: Offset) {
        if (!enabled) return
        // Replaces prior state, so offset and direction restart from zero.
        dragTargetState = DragTargetState(
            innerPointerOffset = pointerOffset,
        )
    }

    override fun drag(dragAmount: Offset) {
        if (!enabled) return
        val updatedDragOffset = dragTargetState.dragOffset.plus(dragAmount)

        val dragDirection = when {
            dragAmount.y > 0f -> DragDirection.Down
            dragAmount.y < 0f -> DragDirection.Up
            // A purely horizontal step keeps the last vertical direction; no movement clears it.
            dragAmount.x != 0f -> dragTargetState.dragDirection
            else -> DragDirection.None
        }

        dragTargetState = dragTargetState.copy(
            dragOffset = updatedDragOffset,
            dragDirection = dragDirection,
        )
    }

    override fun end() {
        if (!enabled) return
        // Example: fromIndex 2, toIndex 5 calls onReorder(2, 5); unset or equal indices skip it.
        if (fromIndex > -1 && toIndex > -1 && fromIndex != toIndex) {
            onReorder(fromIndex, toIndex)
        }
        reset()
    }

    private fun reset() {
        fromIndex = -1
        toIndex = -1
        dragTargetReorderable = null
        dragTargetState = DragTargetState()
    }
}
