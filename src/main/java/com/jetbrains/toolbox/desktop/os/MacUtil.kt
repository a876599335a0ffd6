package com.jetbrains.toolbox.desktop.os

import com.jetbrains.toolbox.desktop.invokeLaterIfNeeded
import com.jetbrains.toolbox.interop.Foundation

/**
 * A utility class that contains OS specific methods for macOS
 */
object MacUtil {
  /**
   * Activate the app - enforces the application to steal focus from another app, if necessary, and makes it the frontmost app
   */
  fun activateApp() {
    // The Objective-C calls run on the event dispatch thread; when headless nothing happens.
    invokeLaterIfNeeded {
      val sharedApplicationClass =
        Foundation.getClass("NSRunningApplication")

      val sharedAppSelector =
        Foundation.createSelector("currentApplication")
      val sharedApplication =
        Foundation.invoke(sharedApplicationClass, sharedAppSelector)

      val activateSelector =
        Foundation.createSelector("activateWithOptions:")
      // ActivateIgnoringOtherWindows lets the app take focus even while another app is frontmost.
      Foundation.invoke(
        sharedApplication,
        activateSelector,
        NSApplicationActivateOptions.ActivateIgnoringOtherWindows.value
      )
    }
  }

  /**
   * Option which determines how the application will be brought in front
   */
  enum class NSApplicationActivateOptions(
    val value: Int
  ) {
    /**
     * Bit flags that may be combined: ActivateAllWindows is 1, ActivateIgnoringOtherWindows is 2.
     */
    Default(0),
    ActivateAllWindows(1 shl 0),

    @Deprecated("Deprecated in AppKit, have no idea how long it will leave")
    ActivateIgnoringOtherWindows(1 shl 1),
  }

  /**
   * Show/Hide the application from the macOS dock.
   *
   * @param visible the visibility of the dock item
   */
  fun setDockIconVisibility(visible: Boolean) {
    invokeLaterIfNeeded {
      val sharedApplicationClass =
        Foundation.getClass("NSApplication")
      val sharedApplication =
        Foundation.invoke(sharedApplicationClass, "sharedApplication")

      val setActivationPolicySelector =
        Foundation.createSelector("setActivationPolicy:")

      // Regular shows a dock icon; Accessory hides it while windows stay usable.
      val activationPolicy =
        if (visible) NSApplicationActivationPolicy.Regular else NSApplicationActivationPolicy.Accessory
      Foundation.invoke(
        sharedApplication,
        setActivationPolicySelector,
        activationPolicy.value
      )
    }
  }

  /**
   * Application activation policy
   */
  private enum class NSApplicationActivationPolicy(val value: Int) {
    /**
     * Values must equal the AppKit activation policy integers; they are passed through unchanged.
     */
    Regular(0),
    Accessory(1),
    Prohibited(2)
  }
}
