/*
 * Shows composable content in a popup through ComposeWindowManager. The popup window is
 * borderless, transparent, untitled and not resizable, and it closes once it loses focus.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition

import java.awt.Dimension
import java.awt.Point

class PopupWindowHost(private val windowManager: ComposeWindowManager) {

    fun showPopup(size: Dimension, positionHint: Point, content: @Composable () -> Unit) {
        // The AWT width, height and position integers are reused directly as dp values, with no
        // density conversion.
        windowManager.showWindow(
            DpSize(size.width.dp, size.height.dp),
            position = WindowPosition(positionHint.x.dp, positionHint.y.dp),
            title = "",
            visible = true,
            resizable = false,
            undecorated = true,
            transparent = true,
            closeOnFocusLost = true
        ) {
            content()
        }
    }
}
