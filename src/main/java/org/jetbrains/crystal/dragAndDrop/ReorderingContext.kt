/*
 * Drag contract where start, drag and end form one gesture, published to descendants through a
 * modifier local that defaults to null.
 */
@file:JvmName("ReorderingContextKt")

package org.jetbrains.crystal.dragAndDrop

import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.modifier.modifierLocalOf

@Stable
interface ReorderingContext {
    val enabled: Boolean
    val dragDirection: DragDirection

    fun start(pointerOffset: Offset)
    fun drag(dragAmount: Offset)
    fun end()
}

val ModifierLocalReorderingContext = modifierLocalOf<ReorderingContext?> { null }
