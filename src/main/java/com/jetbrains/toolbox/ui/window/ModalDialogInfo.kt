/*
 * Holds a modal dialog's size, offset, outside-click closing flag, open and close callbacks, and
 * composable content.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize

data class ModalDialogInfo(
    val size: DpSize,
    val position: DpOffset,
    val closeOnClickOutside: Boolean,
    val onClosed: () -> Unit,
    val onOpened: () -> Unit,
    val content: @Composable (Any) -> Unit
)
