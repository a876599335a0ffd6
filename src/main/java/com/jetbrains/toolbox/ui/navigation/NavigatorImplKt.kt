@file:JvmName("NavigatorImplKt")

package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.window.WindowExceptionHandler

/** Navigator instance CompositionLocal without default value */
val LocalNavigator: ProvidableCompositionLocal<Navigator> = compositionLocalOf {
  // Reading LocalNavigator outside a provider fails instead of yielding a default.
  error("Navigator not set")
}

/**
 * Window exception handler that navigates back to main screen on uncaught exception.
 */
fun Navigator.resetNavigatorExceptionHandler(): WindowExceptionHandler = WindowExceptionHandler { e ->
  navigate(Screen.Main)
  // Rethrown so the exception still propagates after the reset to Main.
  throw e
}
