/*
 * Snapshot of one drag: dragPointOffset is computed once at construction from the start position,
 * the accumulated drag and the grab point.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.ui.geometry.Offset

data class DragTargetState(
    private var height: Int = 0,
    private var width: Int = 0,
    private var initialPosition: Offset = Offset.Zero,
    val dragOffset: Offset = Offset.Zero,
    private val innerPointerOffset: Offset = Offset.Zero,
    val dragDirection: DragDirection = DragDirection.None,
) {
    /**
     * Example: initialPosition (10,20), dragOffset (0,30), innerPointerOffset (5,5) gives (15,55).
     */
    val dragPointOffset: Offset = initialPosition + dragOffset + innerPointerOffset
}
