/*
 * Turns raw pointer Move, Enter and Exit events into plain callbacks, with one onPointerEvent per
 * type.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent

/**
 * Modifier that reports pointer enter, exit and move events.
 */
fun Modifier.hoverable(
    onEnter: () -> Unit = {},
    onExit: () -> Unit = {},
    onMove: (Offset) -> Unit = {}
): Modifier = this
    .onPointerEvent(PointerEventType.Move) {
        // Only the first pointer change's position is passed, in this element's local coordinates.
        onMove.invoke(it.changes.first().position)
    }
    .onPointerEvent(PointerEventType.Enter) { onEnter.invoke() }
    .onPointerEvent(PointerEventType.Exit) { onExit.invoke() }
