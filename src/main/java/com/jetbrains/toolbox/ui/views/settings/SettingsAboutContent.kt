/*
 * Bundles the About model with a self-update state holder so that invoking this object in a
 * composition renders AboutApp.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class SettingsAboutContent(
  private val aboutModel: SettingsViewModel.About,
  private val selfUpdates: State<SelfUpdateViewState>,
) {

  @Composable
  operator fun invoke() = AboutApp(
    selfUpdates = selfUpdates.value,
    about = aboutModel
  )
}
