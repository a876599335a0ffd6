package org.jetbrains.crystal.decorations

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager

/**
 * A modifier that clears focus when the component it is applied to is tapped.
 */
fun Modifier.focusClearer() = composed {
    val focusManager = LocalFocusManager.current

    // Keyed on the focus manager so recompositions reuse one handler instead of building a new tap
    // detector.
    val handler = remember(focusManager) {
        PointerInputEventHandler {
            detectTapGestures(onTap = { focusManager.clearFocus() })
        }
    }

    pointerInput(Unit, handler)
}
