/*
 * Turns one dev environment provider into a single StateFlow of ProviderViewState for its page. An
 * init coroutine fills two maps keyed by environment id with each environment's info and
 * installed-tool count as its interfaces arrive, and buildEnvironmentState reads those maps to
 * attach a low-resource warning. The state flow switches between a page-level-only combination
 * when there are no environments and a nested per-environment combination otherwise. viewState
 * then maps the plain values into view objects. refreshProviderPage and toggleNewEnvironmentForm
 * change the replacement page and the form expansion, and those changes reach the state through
 * the combined flows.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.fus.reporting.schema.VarargEventId
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.EnvironmentDto
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.checkAgainst
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.platform.SystemRequirements
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.DevEnvironmentSnapshot
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.InstalledPlugin
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.image.resolve
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class DevEnvironmentProviderViewModelImpl(
  private val provider: DevEnvironmentProvider,
  private val coroutineScope: CoroutineScope,
  private val snackbarManager: SnackbarManager,
  private val logArchiveCollector: RemoteDevLogArchiveCollector,
  private val i18nState: StateFlow<I18n>,
  private val visibilityManager: EnvironmentVisibilityManager,
  private val refreshFlow: SharedFlow<Boolean>?,
  expandNewEnvironmentForm: Boolean,
  private val statisticsManager: StatisticsManager,
  private val providerViewManager: ProviderViewManager,
  private val pluginManager: PluginManager,
  private val availableTools: StateFlow<AvailableTools>,
  private val settings: StateFlow<SelfSettings>
) : DevEnvironmentProviderViewModel {

  /**
   * Starts from the provider's override page at construction; refreshProviderPage re-reads it on
   * each refresh emission.
   */
  private val currentReplacementPage = MutableStateFlow(provider.overridePage())
  /**
   * The form starts expanded only when expansion was requested and the provider has a null or
   * empty environment list at construction time.
   */
  private val currentExpandNewEnvironmentForm =
    MutableStateFlow(expandNewEnvironmentForm && provider.environments.value.isNullOrEmpty())
  /**
   * A null value means the environment has no interface yet or its settings service gave nothing;
   * checkMinRequirements then yields no warning.
   */
  private val environmentsInfo = MutableStateFlow<Map<DevEnvironmentId, EnvironmentDto?>>(emptyMap())
  /**
   * A missing key means the tool count is not known yet, so buildEnvironmentState skips the
   * warning for that environment.
   */
  private val environmentsHasInstalledTools = MutableStateFlow<Map<DevEnvironmentId, Int?>>(emptyMap())

  /**
   * Pairs an environment with one combined snapshot of its separate state flows, plus what the
   * warning check produced.
   */
  internal data class EnvironmentState(
    val environment: DevEnvironment,
    val snapshot: DevEnvironmentSnapshot,
    val transportStats: StateFlow<TransportStatistics>,
    val lowResourcesWarning: LowResourceWarning?,
  )

  init {
    coroutineScope.launch {
      // collectLatest cancels the previous list's per-environment collectors whenever a new list
      // arrives.
      provider.environments.collectLatest { envs ->
        if (envs == null) {
          // A null list means the environments are not loaded, so both maps keep their current
          // entries.
          return@collectLatest
        }
        // Drops ids no longer listed and keeps known info for ids still present, with null for new
        // ones; e.g. old {a: dtoA, b: dtoB} and list [a, c] give {a: dtoA, c: null}.
        environmentsInfo.update { oldEnvs ->
          envs.map { it.id to oldEnvs[it.id] }.toMap()
        }
        // The nested coroutineScope ties every per-environment launch to this list, so all of them
        // are cancelled together on the next list.
        kotlinx.coroutines.coroutineScope { envs.forEach { env ->
          launch {
            // Each new interface overwrites the environment's info entry, and a null interface
            // records null.
            env.rawInterfaces.collectLatest { iface ->
              environmentsInfo.update { it + (env.id to iface?.settingsService?.getEnvironmentInfo()) }

              // Collecting the count suspends this block until the flow ends or collectLatest
              // cancels it for a newer interface.
              iface?.remoteToolService?.getInstalledToolsNumber()
                ?.collect { installedToolsNumber ->
                  environmentsHasInstalledTools.update {
                    it + (env.id to installedToolsNumber)
                  }
                }
            }
          }
        } }
      }
    }
  }

  /**
   * flatMapState swaps to a freshly built combined flow each time the environment list changes.
   */
  override val state: StateFlow<ProviderViewState> = provider.environments.flatMapState {
    if (it.isNullOrEmpty()) {
      // With no environments, only page-level flows are combined and the environment list is
      // always empty.
      combineStates(
        currentReplacementPage,
        currentExpandNewEnvironmentForm,
        provider.isLoading,
        provider.environmentHints,
        availableTools,
        settings,
        pluginState
      ) { replacementPage, expandNewEnvironmentForm, isLoading, envHints, tools, settings, pluginState ->
        viewState(
          currentExpandNewEnvironmentForm = expandNewEnvironmentForm,
          replacementPage = replacementPage,
          environments = emptyList(),
          environmentHints =  envHints,
          isLoading = isLoading,
          availableTools = tools,
          settings = settings,
          pluginState = pluginState
        )
      }
    } else {
      // Each environment gets its own flow that also combines both shared maps, so any map update
      // rebuilds every environment's state.
      val subFlow = it.map { env ->
        combineStates(
          env.state,
          env.agentState,
          env.descriptionState,
          env.name,
          environmentsInfo,
          environmentsHasInstalledTools
        ) { status, agent, desc, name, envsInfo, hasTools ->
          buildEnvironmentState(env, status, agent, desc, name, envsInfo, hasTools)
        }
      }
      // Here the first lambda parameter receives the form-expansion flag, because this argument
      // order differs from the empty branch. The outer combine yields a StateFlow of StateFlows,
      // which the trailing flatMapState { it } flattens.
      combineStates(currentExpandNewEnvironmentForm, currentReplacementPage, provider.isLoading, provider.environmentHints,
                    availableTools, settings, pluginState) { envsState, replacementPage, isLoading, envHints, tools, settings, pluginState ->
        combineStates(subFlow) { envs ->
          viewState(
            currentExpandNewEnvironmentForm = envsState, replacementPage = replacementPage,
                    environments = envs,
            environmentHints =  envHints,
            isLoading = isLoading,
            availableTools = tools,
            settings = settings,
            pluginState = pluginState
          )
        }
      }.flatMapState { it }
    }
  }

  /**
   * Looks up the provider's own plugin by a PluginId built from the provider id string. It is
   * started eagerly in the class scope, so it is collected from construction on.
   */
  private val pluginState = combine(pluginManager.alreadyInstalledPlugins,
                                    pluginManager.installationProgress,
                                    pluginManager.availablePluginUpdates
  ) { installedPlugins, installationProgress, availablePluginUpdates ->
    val pluginId = PluginId(provider.id.id)
    // A provider with no installed plugin entry yields a null plugin state.
    val plugin = installedPlugins[pluginId] ?: return@combine null
    InstalledPluginViewState(
      pluginId,
      provider.name,
      plugin.version,
      plugin.icon,
      plugin is InstalledPlugin.Builtin,
      installationProgress[pluginId],
      availablePluginUpdates.firstOrNull { it.xmlId == pluginId }
    )
  }.stateIn(coroutineScope, SharingStarted.Eagerly, null)

  /**
   * When refreshFlow is null nothing is collected. Otherwise each emission re-reads the override
   * page and sets the form expansion to the emitted boolean, for as long as the UI scope lives.
   */
  override fun refreshProviderPage(uiCoroutineScope: CoroutineScope) {
    uiCoroutineScope.launch {
      refreshFlow?.collectLatest {
        currentReplacementPage.value = provider.overridePage()
        currentExpandNewEnvironmentForm.value = it
      }
    }
  }

  /**
   * Provider properties are read at call time, so only the parameters come from the combined
   * flows.
   */
  internal fun viewState(
    currentExpandNewEnvironmentForm: Boolean,
    replacementPage: UiPage?,
    environments: List<EnvironmentState>,
    environmentHints: List<EnvironmentHint>,
    isLoading: Boolean,
    availableTools: AvailableTools,
    settings: SelfSettings,
    pluginState: InstalledPluginViewState?
  ): ProviderViewState {
    return ProviderViewState(
      id = provider.id,
      name = provider.name,
      canCreateNewEnvironment = provider.canCreateNewEnvironments,
      isLoading = isLoading,
      loadingEnvironmentsDescription = provider.loadingEnvironmentsDescription ?: trl("Loading environments…"),
      environments = environments.map {
        // Name, state, agent and description come from the snapshot, not from the environment's
        // own flows.
        RemoteEnvironmentViewState(
          id = it.environment.id,
          devEnvironmentProviderId = provider.id,
          name = it.snapshot.name,
          icon = provider.icon,
          environmentState = it.snapshot.environment,
          bandwidthUsage = providerViewManager.settingsGatedBandwidthModel(it.transportStats),
          agentState = it.snapshot.agent,
          description = it.snapshot.description,
          actions = it.environment.actions.mapState { actions ->
            actions.map { action ->
              ActionModel.fromActionDescription(action, i18nState.value)
            }
          },
          backgroundColors = provider.backgroundColors,
          secondaryInformation = it.environment.secondaryInformation,
          lowResourcesWarning = it.lowResourcesWarning,
          islandColors = provider.islandColors
        )
      },
      environmentHints = environmentHints.map {
        // Accepting or rejecting a hint logs the matching counter first and then forwards the call
        // to the hint.
        EnvironmentHintViewState(
          id = it.id,
          name = it.name,
          description = it.description,
          provider.icon,
          projectStubs = it.projectStubs.map { stub ->
            val intelliJTool = availableTools.getIntelliJTool(stub.productCode)
            // Looks for a version whose builds contain the stub's exact build number; a missing
            // tool or no match gives null.
            val exactVersion = intelliJTool?.versions?.find { tools ->
              tools.builds.any { builds -> builds.id == BuildNumber(stub.buildNumber) }
            }
            // Without an exact match the icon falls back to the tool's stable version, while
            // appName falls back to the tool's name.
            val buildWithTools = exactVersion ?: intelliJTool?.stableVersionWithBuilds
            EnvironmentHintViewState.ProjectStubViewState(
              name = stub.name,
              description = stub.description,
              iconData = ProjectAvatarIconData(stub.name, stub.projectPath),
              appName = exactVersion?.version?.name ?: intelliJTool?.tool?.name,
              appIcon = buildWithTools?.version?.icon?.resolve()
            )
          },
          onAccept = {
            sendEnvironmentHintStatistics(Fus.Counters.RemoteDev.suggestedEnvironmentAccepted, it)
            it.accept()
          },
          onReject = {
            sendEnvironmentHintStatistics(Fus.Counters.RemoteDev.suggestedEnvironmentDeclined, it)
            it.reject()
          })
      },
      noEnvironmentsContent = NoEnvironmentsContent(
        icon = provider.noEnvironmentsIcon?.let {
          // Only the provider with id "spaceport" gets a 264 by 144 icon; every other provider
          // uses the default size.
          NoEnvironmentsContent.Icon(
            it,
            if (provider.id == DevEnvironmentProviderId("spaceport")) {
              // Spaceport's icon uses its own size
              NoEnvironmentsContent.IconSize(264, 144)
            } else NoEnvironmentsContent.IconSize.Default)
        },
        description = provider.noEnvironmentsDescription?.let { trl(it) } ?: trl("Environments will appear here")
      ),
      newEnvironmentPage = { provider.newEnvironmentPage() },
      accountDropdownField = provider.accountDropDown(),
      replacementPage = replacementPage?.let {
        // A replacement page is wrapped with the i18n value current at build time.
        GatewayUiPageViewModel(
          form = it,
          i18n = i18nState.value,
        )
      },
      actions = provider.extraActions.mapState { actions ->
        actions.map { action ->
          ActionModel.fromActionDescription(action, i18nState.value)
        }
      },
      backgroundColors = provider.backgroundColors,
      islandColors = provider.islandColors,
      newEnvironmentPageExpanded = currentExpandNewEnvironmentForm,
      newEnvironmentFormBusyExtensionTime = settings.internal.newEnvironmentFormBusyExtensionTime,
      plugin = pluginState
    )
  }

  /**
   * Returns the first tool whose IntelliJ product code equals the given code, or null when none
   * matches or a tool has no IntelliJ properties.
   */
  private fun AvailableTools.getIntelliJTool(
    productCode: String
  ): ToolWithVersions? {
    return tools.values.firstOrNull { it.tool.intelliJProperties?.productCode?.value == productCode }
  }

  /**
   * This is a read followed by a write; every combined flow rebuilds the state from the new value.
   */
  override fun toggleNewEnvironmentForm() {
    currentExpandNewEnvironmentForm.value = !currentExpandNewEnvironmentForm.value
  }

  /**
   * Each hint event carries the provider id, the hint's environment id and the hint's source.
   */
  private fun sendEnvironmentHintStatistics(eventId: VarargEventId<FusFieldDescriptions.RemoteDevEnvironmentHintEvent>, hint: EnvironmentHint) {
    statisticsManager.logger.logVararg(eventId) {
      pluginId = provider.id.id
      environmentId = hint.environmentId
      hintSource = hint.source
    }
  }

  override fun notifyProviderVisible(visible: Boolean) {
    provider.setVisible(visible)
  }

  /**
   * The returned AutoCloseable comes straight from the visibility manager, and the caller is
   * expected to close it.
   */
  override fun notifyEnvironmentVisible(devEnvironmentId: DevEnvironmentId): AutoCloseable {
    return visibilityManager.notifyVisibleStatus(devEnvironmentId)
  }

  /**
   * A throwable without a message is shown by its simple class name, for example
   * IllegalStateException.
   */
  override suspend fun showGenericError(throwable: Throwable): SnackbarResult {
    val errorMessage = throwable.message ?: throwable.javaClass.simpleName
    return snackbarManager.showSnackbar(
      snackbarManager.environmentError(errorMessage)
    )
  }

  /**
   * The update runs in the view model's scope, so it does not hold up the caller.
   */
  override fun installPluginUpdate() {
    coroutineScope.launch {
      pluginManager.update(PluginId(provider.id.id))
    }
  }

  private fun buildEnvironmentState(
    env: DevEnvironment,
    status: RemoteEnvironmentState,
    agent: AgentState,
    desc: EnvironmentDescription,
    name: String,
    envsInfo: Map<DevEnvironmentId, EnvironmentDto?>,
    hasTools: Map<DevEnvironmentId, Int?>
  ): EnvironmentState {
    // The warning is checked only once an installed-tool count is known for this environment.
    val warning = hasTools[env.id]
      ?.let { installedToolsNumber -> env.checkMinRequirements(installedToolsNumber, envsInfo) }
    return EnvironmentState(
      env,
      DevEnvironmentSnapshot(status, agent, desc, name),
      env.transportStats,
      warning
    )
  }

  /**
   * Returns null when there is no info or no system info. Otherwise it checks against the remote
   * requirements, passing whether any tools are installed, so a count of 0 passes false.
   */
  private fun DevEnvironment.checkMinRequirements(
    installedToolsNumber: Int,
    envsInfo: Map<DevEnvironmentId, EnvironmentDto?>
  ): LowResourceWarning? {
    val remoteDevEnvironmentDto = envsInfo[id]

    if (remoteDevEnvironmentDto == null) return null

    val systemInfo = remoteDevEnvironmentDto.systemInfo ?: return null

    return systemInfo.checkAgainst(
      installedToolsNumber > 0,
      SystemRequirements.Remote
    )
  }
}
