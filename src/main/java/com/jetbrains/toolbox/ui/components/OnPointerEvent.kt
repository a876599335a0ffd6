/*
 * Runs a callback for each pointer event of one chosen type, awaiting events in a given pass.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

private suspend fun AwaitPointerEventScope.awaitEventOfType(
    pass: PointerEventPass,
    eventType: PointerEventType,
    onEvent: AwaitPointerEventScope.(PointerEvent) -> Unit
) {
    // The loop never exits normally, so it ends only by cancellation or an exception.
    while (true) {
        val event = awaitPointerEvent(pass)
        // Events of other types are skipped and the loop waits again.
        if (event.type == eventType) {
            onEvent(this, event)
        }
    }
}
