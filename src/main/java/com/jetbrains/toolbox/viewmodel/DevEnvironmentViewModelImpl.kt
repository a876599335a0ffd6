/*
 * Turns one DevEnvironment and its provider into a single RemoteEnvironmentViewState flow for the
 * UI. An init coroutine watches the environment's raw interfaces. For each set it stores the
 * settings service's environment info and streams the installed tool count into two private flows.
 * The state property combines those two with the environment's state, agent, description and name
 * flows, and rebuilds the view state on every change. The remaining members pass environment
 * properties straight through.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.EnvironmentDto
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.checkAgainst
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.platform.SystemRequirements
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentSnapshot
import com.jetbrains.toolbox.gateway.ViewContentConfig
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.i18n.gettext.I18n

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal class DevEnvironmentViewModelImpl(
  private val provider: DevEnvironmentProvider,
  private val environment: DevEnvironment,
  private val logArchiveCollector: RemoteDevLogArchiveCollector,
  private val providerViewManager: ProviderViewManager,
  private val coroutineScope: CoroutineScope,
  private val i18n: I18n,
) : DevEnvironmentViewModel {
  /**
   * Both stay null until the init coroutine receives interfaces that supply a value, and
   * toViewState treats null as not yet known.
   */
  private val environmentInfo = MutableStateFlow<EnvironmentDto?>(null)
  private val environmentInstalledToolsNumber = MutableStateFlow<Int?>(null)

  init {
    coroutineScope.launch {
      // collectLatest cancels the previous block when new interfaces arrive, which is needed
      // because the collect below suspends for as long as the tool count flow keeps running.
      environment.rawInterfaces.collectLatest { interfaces ->
        val environmentInfo = interfaces?.settingsService?.getEnvironmentInfo()
        this@DevEnvironmentViewModelImpl.environmentInfo.value = environmentInfo

        interfaces?.let {
          interfaces.remoteToolService?.getInstalledToolsNumber()?.collect {
            environmentInstalledToolsNumber.value = it
          }
        }
      }
    }
  }

  /**
   * Recomputed whenever any of the six source flows changes, and the actions in each result are a
   * further flow mapped from the environment's actions.
   */
  override val state: StateFlow<RemoteEnvironmentViewState> = combineStates(
    environment.state,
    environment.agentState,
    environment.descriptionState,
    environment.name,
    environmentInfo,
    environmentInstalledToolsNumber,
  ) { environmentState, agentState, descriptionState, environmentName, environmentInfo, environmentInstalledToolsNumber ->
    DevEnvironmentSnapshot(environmentState, agentState, descriptionState, environmentName).toViewState(environmentInfo, environmentInstalledToolsNumber)
  }

  override val viewConfig: ViewContentConfig = environment.viewContentConfig

  override val additionalInformation: Map<LocalizableString, String> = environment.additionalInformation

  private fun DevEnvironmentSnapshot.toViewState(environmentInfo: EnvironmentDto?, installedToolsNumber: Int?): RemoteEnvironmentViewState = RemoteEnvironmentViewState(
    id = this@DevEnvironmentViewModelImpl.environment.id,
    devEnvironmentProviderId = provider.id,
    name = name,
    icon = provider.icon,
    environmentState = environment,
    description = description,
    agentState = agent,
    actions = this@DevEnvironmentViewModelImpl.environment.actions.mapState { it.map { actionDescription -> ActionModel.fromActionDescription(actionDescription, i18n) } },
    backgroundColors = provider.backgroundColors,
    islandColors = provider.islandColors,
    lowResourcesWarning = if (installedToolsNumber == null) null else environmentInfo?.systemInfo?.checkAgainst(installedToolsNumber > 0, SystemRequirements.Remote),
    bandwidthUsage = providerViewManager.settingsGatedBandwidthModel(this@DevEnvironmentViewModelImpl.environment.transportStats)
  )

  override suspend fun getFeatures(): List<DevEnvironmentFeature> {
    return environment.getFeatures()
  }

  override val renameCallback: ((String) -> Unit)?
    get() = if (environment.isRenameable) {
      { environment.setName(it) }
    }
    else null
}
