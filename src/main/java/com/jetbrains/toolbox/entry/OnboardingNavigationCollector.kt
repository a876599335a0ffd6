/*
 * On each storage emission, asks the window pool to navigate to the onboarding screen while
 * technical onboarding is unfinished; once it is finished, nothing happens.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.settings.Storage
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

internal class OnboardingNavigationCollector(
  private val navigableWindows: NavigableWindowsPool
) : FlowCollector<Storage> {
  override suspend fun emit(value: Storage) {
    if (!value.onboarding.isTechnicalOnboardingFinished()) {
      try {
        navigableWindows.performOnFirstShown { it.navigate(Screen.Onboarding) }
      } catch (e: UninitializedPropertyAccessException) {
        Logger.info("Toolbox is not ready to navigate anywhere, thus skipping navigation to Onboarding screen")
      }
    }
  }
}
