/*
 * Pairs a plugin's display state with whether it is already installed.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState

data class AvailablePluginOverviewViewState(
  val availablePlugin: AvailablePluginViewState,
  val alreadyInstalled: Boolean
)
