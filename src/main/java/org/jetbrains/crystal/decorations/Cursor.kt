package org.jetbrains.crystal.decorations

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

/**
 * Modifier for pointer icon change
 *
 * @param icon the pointer icon to display
 * @param enabled whether the icon should be displayed (default true)
 */
fun Modifier.cursor(
    icon: PointerIcon,
    enabled: Boolean = true,
): Modifier =
    if (enabled) pointerHoverIcon(icon) else this
