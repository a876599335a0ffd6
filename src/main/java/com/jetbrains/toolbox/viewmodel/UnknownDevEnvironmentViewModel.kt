/*
 * Supplies a fixed view model for an environment id that has no known provider data. Its state
 * flow holds one snapshot that never changes, built from the id and a translated name, with empty
 * actions, no bandwidth data and the unknown color scheme. Features, view config, rename and extra
 * information are all empty or null, so the UI offers nothing to do with the entry.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ViewContentConfig
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.gateway.unknownBackgroundColors
import com.jetbrains.toolbox.gateway.UnknownIslandColors
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.flow.StateFlow

/**
 * Placeholder view model for an unknown dev environment, always shown in an error state.
 */
class UnknownDevEnvironmentViewModel(id: DevEnvironmentId, i18n: I18n) :
  DevEnvironmentViewModel {
  /**
   * Both the environment and the agent are set to Error, so the snapshot's inErrorState is true.
   */
  override val state: StateFlow<RemoteEnvironmentViewState> = SingleStateFlow(
    RemoteEnvironmentViewState(
      id = id,
      devEnvironmentProviderId = id.providerId,
      name = i18n.tr("Unknown"),
      icon = null,
      environmentState = StandardRemoteEnvironmentState.Error,
      bandwidthUsage = SingleStateFlow(null),
      agentState = StandardAgentState.Error,
      description = EnvironmentDescription.General(trl("Unknown environment")),
      actions = SingleStateFlow(listOf()),
      backgroundColors = unknownBackgroundColors,
      secondaryInformation = null,
      lowResourcesWarning = null,
      islandColors = UnknownIslandColors
    )
  )

  /**
   * Null means renaming is not offered.
   */
  override val renameCallback: ((String) -> Unit)? = null
  override suspend fun getFeatures(): List<DevEnvironmentFeature> = listOf()
  override val viewConfig: ViewContentConfig? = null
  override val additionalInformation: Map<LocalizableString, String> = mapOf()
}
