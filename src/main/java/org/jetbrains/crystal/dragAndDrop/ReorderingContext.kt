package org.jetbrains.crystal.dragAndDrop

import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset

@Stable
interface ReorderingContext {
    val enabled: Boolean
    val dragDirection: DragDirection

    fun start(pointerOffset: Offset)
    fun drag(dragAmount: Offset)
    fun end()
}
