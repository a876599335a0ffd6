/*
 * Adapts a Compose desktop WindowState and its FrameWindowScope to the WindowDescriptor interface.
 * Size, minimized state and position read and write straight through to the WindowState, and the
 * AWT window comes from the scope. Focus and bounds come from state holders created on that
 * window, each given a lambda that returns the current window title. Visibility is delegated to
 * the MutableState passed in, and close only invokes the supplied callback.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.Window
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.WindowDescriptor

internal class WindowDescriptorImpl(
  private val state: WindowState,
  private val scope: FrameWindowScope,
  visibilityState: MutableState<Boolean>,
  coroutineScope: CoroutineScope,
  private val closeCallback: () -> Unit
) : WindowDescriptor {
  override val size: DpSize
    get() = state.size
  override var isMinimized: Boolean
    get() = state.isMinimized
    set(value) {
      state.isMinimized = value
    }
  override var position: WindowPosition
    get() = state.position
    set(value) {
      state.position = value
    }
  override val window: Window
    get() = scope.window

  /**
   * Kept as a field so that the isFocused delegate reads this one holder for the descriptor's
   * whole life.
   */
  private val focusedState = scope.window.createFocusedState {
    scope.window.title
  }
  override val isFocused by focusedState

  override var isVisible by visibilityState
  /**
   * The starting rectangle spans from the position to position plus size, so position (100, 50)
   * with size 800x600 gives DpRect(100, 50, 900, 650).
   */
  override var bounds by scope.window.createBoundsState(
                                          DpRect(state.position.x, state.position.y, state.position.x + state.size.width,
                                                 state.position.y + state.size.height), coroutineScope) {
    scope.window.title
  }

  override fun toFront() {
    scope.window.toFront()
    // The focus goes back to the content that held it: the window itself takes no keys.
    (scope.window.mostRecentFocusOwner ?: scope.window).requestFocus()
  }

  /**
   * The window is not closed here; whoever supplied the callback decides how closing happens.
   */
  override fun close() {
    closeCallback()
  }
}
