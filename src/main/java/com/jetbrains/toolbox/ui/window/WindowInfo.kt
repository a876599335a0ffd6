/*
 * Holds an immutable description of a window to open: its type, geometry, decorations, behaviour
 * flags and the composable content, which receives the WindowDescriptor. showDockIcon is computed
 * once, at construction, from undecorated and type.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.WindowDecorations
import org.jetbrains.crystal.WindowDescriptor

data class WindowInfo(
  val type: WindowType,
  val size: DpSize,
  val growPolicy: WindowGrowPolicy?,
  val minSize: DpSize,
  val position: WindowPosition,
  val visible: Boolean,
  val title: String,
  val undecorated: Boolean,
  val transparent: Boolean,
  val resizable: Boolean,
  val alwaysOnTop: Boolean,
  val focusable: Boolean,
  val closeOnFocusLost: Boolean,
  /** Whether the window keeps the size, position and minimized state that the user gave it. */
  val rememberSize: Boolean,
  val rememberPosition: Boolean,
  val rememberState: Boolean,
  val customTitleBar: WindowDecorations.CustomTitleBar?,
  val exceptionHandler: WindowExceptionHandler?,
  val content: @Composable (WindowDescriptor) -> Unit,
) {
  /**
   * True only for a decorated WINDOW, so an undecorated window or any other type gets no dock
   * icon.
   */
  val showDockIcon: Boolean = !undecorated && type == WindowType.WINDOW
}
