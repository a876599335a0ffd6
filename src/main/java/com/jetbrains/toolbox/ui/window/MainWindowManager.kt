package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.State

import com.jetbrains.toolbox.ui.navigation.NavigatorHolder
import com.jetbrains.toolbox.ui.navigation.Screen

import org.jetbrains.crystal.WindowDescriptor

/**
 * Manages the main application window and its navigation.
 */
interface MainWindowManager : NavigatorHolder {

  /**
   * Shows the main application window.
   *
   * @param screen the screen to navigate to in the main window, or `null` to not navigate.
   */
  fun showMainWindow(screen: Screen? = null)

  /**
   * [WindowDescriptor] for the main window.
   */
  val windowDescriptorState: State<WindowDescriptor?>
}
