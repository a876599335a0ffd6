/*
 * Adapts a Compose dialog to the WindowDescriptor contract by reading and writing its DialogState
 * and AWT window. Visibility delegates to a caller-owned MutableState. Focus and bounds come from
 * state holders built on the window, labeled by its title. Closing is left to the caller's
 * callback.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.WindowPosition

import java.awt.Window

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

/**
 * Dialog's [WindowDescriptor] implementation.
 */
internal class DialogDescriptorImpl(
  private val state: DialogState,
  private val scope: DialogWindowScope,
  visibilityState: MutableState<Boolean>,
  coroutineScope: CoroutineScope,
  private val closeCallback: () -> Unit,
) : WindowDescriptor {
  override var isVisible by visibilityState

  override val isFocused: Boolean by scope.window.createFocusedState { scope.window.title }

  /**
   * The initial rectangle adds size to position, so position (100, 50) and size 400x300 give
   * DpRect(100, 50, 500, 350).
   */
  override var bounds: DpRect by scope.window.createBoundsState(
    DpRect(
      left = state.position.x,
      top = state.position.y,
      right = state.position.x + state.size.width,
      bottom = state.position.y + state.size.height
    ),
    coroutineScope
  ) { scope.window.title }

  override var position: WindowPosition
    get() = state.position
    set(value) {
      // Writes go straight into DialogState, so Compose moves the dialog, while size stays
      // read-only here.
      state.position = value
    }

  override val size: DpSize
    get() = state.size

  override val window: Window
    get() = scope.window

  /**
   * Always reports false, and the setter only logs a warning without changing anything.
   */
  override var isMinimized: Boolean
    get() = false
    set(value) {
      Logger.warn { "Dialogs cannot be minimized. Ignoring the call" }
    }

  override fun close() {
    closeCallback()
  }

  override fun toFront() {
    scope.window.toFront()
    // The focus goes back to the content that held it: the window itself takes no keys.
    (scope.window.mostRecentFocusOwner ?: scope.window).requestFocus()
  }

}
