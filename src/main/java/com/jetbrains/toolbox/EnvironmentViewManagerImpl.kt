/*
 * Builds the per-environment view models that the UI shows for a remote development environment,
 * each exposed as a StateFlow derived from the environment's rawInterfaces flow. Whenever
 * rawInterfaces changes, the matching view model is rebuilt from the managers and services that
 * the current RawInterfaces hands out; when it is null, the flow falls back to an error, null or
 * the last known value. Two coroutine scopes are combined: environmentScope runs the view models'
 * own work, while the caller's publishCoroutineScope hosts the published flow and, in most
 * getters, the tool managers. Every getter call creates a new independent flow, so callers should
 * keep the flow rather than call again.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.EmptyLaunchRestrictionManager
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.diskUsage.remote.RemoteLeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.selfUpdate.remote.RemoteSelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.remote.RemoteAboutEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.settings.remote.RemoteAdvancedSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.remote.RemoteProxySettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.remote.RemoteSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.remote.RemoteToolsSettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.AvailableToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstalledToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolsListViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInInstalledToolViewModelImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn

internal class EnvironmentViewManagerImpl(
  private val devEnvironmentId: DevEnvironmentId,
  private val environment: DevEnvironment,
  private val snackbarManager: SnackbarManager,
  private val uiLicenseAgreementManager: UILicenseAgreementManager,
  private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
  private val osIntegrationManager: OSIntegrationManager,
  private val settingsManager: SettingsManager,
  private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
  private val toolInstallationDialog: ToolInstallationDialog,
  private val applicationsRefresher: ApplicationsRefresher,
  i18nState: StateFlow<I18n>,
  private val uiGlobalState: UIGlobalState,
  private val licenseInfoProvider: LicenseInfoProvider,
  private val enterpriseConfigManager: EnterpriseConfigManager,
) : EnvironmentViewManager {

  private val i18nState = i18nState
  /**
   * Source for every view model here: a non-null value carries the connection-bound services, and
   * null means none are available, which each getter maps to its own fallback.
   */
  private val rawInterfaces: StateFlow<RawInterfaces?> = environment.rawInterfaces
  /**
   * Passed to every view model as the scope for its own background work, so that work is tied to
   * the environment rather than to any single screen.
   */
  private val environmentScope = environment.environmentScope

  // Kept so that the list stays available (and its state is carried over) while the environment is disconnected
  private var lastKnownToolsViewModel: ToolsListViewModel? = null
  /**
   * Because the list is rebuilt on each new RawInterfaces, the previous instance's installed and
   * available values seed the new one; for example, after a reconnect the UI keeps showing the old
   * tool lists instead of dropping back to StillLoading. With SharingStarted.Lazily nothing is
   * built until the first collector subscribes, and the flow starts at null.
   */
  private val toolListStateFlow: StateFlow<ToolsListViewModel?> = rawInterfaces
      .mapLatest { rawInterfaces ->
        if (rawInterfaces == null) {
          // Before the first connection, lastKnownToolsViewModel is still null, so this emits
          // null.
          return@mapLatest lastKnownToolsViewModel
        }

        // The managers here are bound to the connection's own scope rather than a caller's scope,
        // since this list is shared and outlives any single screen.
        ToolsListViewModelImpl(
          isRemote = true,
          toolStateManager = rawInterfaces.getToolStateManager(rawInterfaces.connectionScope),
          connectedToTbe = enterpriseConfigManager.isConnected,
          toolProcessManager = environment.toolProcessManager,
          toolSettingsManager = rawInterfaces.getToolSettingsManager(rawInterfaces.connectionScope),
          toolLaunchManager = rawInterfaces.toolLaunchManager,
          applicationsRefresher = applicationsRefresher,
          osIntegrationManager = osIntegrationManager,
          snackbarManager = snackbarManager,
          settingsManager = settingsManager,
          environmentDescriptorManager = rawInterfaces.getEnvironmentDescriptorManager(rawInterfaces.connectionScope),
          uiLicenseAgreementManager = uiLicenseAgreementManager,
          launchRestrictionManager = EmptyLaunchRestrictionManager(),
          toolInstallationDialog = toolInstallationDialog,
          licenseInfoProvider = licenseInfoProvider,
          availableSubscriptionsProvider = null,
          i18n = this.i18nState,
          coroutineScope = environmentScope,
          initInstalledToolsList = lastKnownToolsViewModel?.installed?.value ?: DisplayedInstalledTools.StillLoading,
          initAvailable = lastKnownToolsViewModel?.available?.value ?: DisplayedAvailable.StillLoading,
        )
          .also { lastKnownToolsViewModel = it }
      }
      .stateIn(environmentScope, SharingStarted.Lazily, null)

  /**
   * Each call creates a fresh flow in publishCoroutineScope that starts as Loading and is
   * collected lazily; mapLatest cancels a build that is still running if rawInterfaces changes
   * before it completes. The tool state manager is bound to publishCoroutineScope, so it lives
   * only as long as the caller's scope.
   */
  override fun getAvailableVersionView(
    toolId: ApplicationType,
    toolName: String,
    publishCoroutineScope: CoroutineScope,
  ) = rawInterfaces
    .mapLatest {
      if (it == null) {
        // The error text is fixed and does not say which service was absent.
        return@mapLatest EnvironmentViewManager.ModelState.Error("missing")
      }

      EnvironmentViewManager.ModelState.Success(
        ToolVersionsViewModelImpl.create(
          toolId.value,
          toolName,
          it.getToolStateManager(publishCoroutineScope),
          uiLicenseAgreementManager,
          snackbarManager,
          toolInstallationDialog,
          i18nState,
          environmentScope
        )
      )
    }
    .stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)

  /**
   * Follows the same Loading, Success, Error("missing") cycle as getAvailableVersionView, but
   * builds the metadata view model for a tool that is not yet installed.
   */
  override fun getAvailableToolMetaView(
    toolId: ApplicationType,
    toolName: String,
    publishCoroutineScope: CoroutineScope,
  ) = rawInterfaces
    .mapLatest {
      if (it == null) {
        return@mapLatest EnvironmentViewManager.ModelState.Error("missing")
      }

      EnvironmentViewManager.ModelState.Success(
        AvailableToolMetaViewModelImpl.create(
          toolId.value,
          toolName,
          it.getToolStateManager(publishCoroutineScope),
          uiLicenseAgreementManager,
          snackbarManager,
          toolInstallationDialog,
          i18nState,
          environmentScope
        )
      )
    }
    .stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)

  /**
   * Builds the metadata view for an installed tool, identified only by data.channelId; the state,
   * settings and descriptor managers are all bound to publishCoroutineScope.
   */
  override fun getInstalledToolsMetaView(
    data: InstalledToolData,
    publishCoroutineScope: CoroutineScope,
  ) = rawInterfaces
    .mapLatest {
      if (it == null) {
        return@mapLatest EnvironmentViewManager.ModelState.Error("missing")
      }

      EnvironmentViewManager.ModelState.Success(
        InstalledToolMetaViewModelImpl.create(
          data.channelId,
          it.getToolStateManager(publishCoroutineScope),
          it.getToolSettingsManager(publishCoroutineScope),
          enterpriseToolboxSettingsProvider,
          it.getEnvironmentDescriptorManager(publishCoroutineScope),
          osIntegrationManager,
          snackbarManager,
          toolInstallationDialog,
          settingsManager.settings.mapState {
            // Here it refers to the settings value, not to the RawInterfaces of the enclosing
            // lambda; the derived flag flow follows the settings as they change.
            it.internal.advancedIDEDirectoryManagementEnabled
          },
          i18nState,
          environmentScope
        )
      )
    }
    .stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)

  /**
   * Unlike the getters above, this one yields a nullable model instead of a ModelState, so callers
   * see null, not Loading or Error, when no interfaces are available.
   */
  override fun getLeftoverIDEDirectoriesModel(publishCoroutineScope: CoroutineScope) = rawInterfaces
    .mapState {
      if (it == null) {
        return@mapState null
      }

      RemoteLeftoverIDEDirectoriesViewModel(it.diskUsageService, environmentScope, publishCoroutineScope)
    }

  override fun getSettingsViewModel(publishCoroutineScope: CoroutineScope) = rawInterfaces
    .mapState { rawInterfaces ->
      if (rawInterfaces == null) {
        return@mapState null
      }

      // One descriptor manager, bound to the connection scope, is shared by the tools and advanced
      // tabs below.
      val environmentDescriptorManager = rawInterfaces.getEnvironmentDescriptorManager(rawInterfaces.connectionScope)

      val viewConfig = environment.viewContentConfig
      // When the environment has no view content config, no settings tabs are offered.
      val settings = viewConfig?.availableSettings
      // The environment's name is shown as the title of the settings tabs.
      val tabsName = environment.name

      // If rawInterfaces has no remoteToolService, the elvis return in aboutEnvironment abandons
      // the whole settings model and the flow holds null, exactly as when no interfaces exist. All
      // four tabs use the same settingsService.
      RemoteSettingsViewModel(
        environmentId = devEnvironmentId,
        environmentName = tabsName,
        availableSettings = settings.orEmpty(),
        aboutEnvironment = RemoteAboutEnvironmentViewModel(
          rawInterfaces.settingsService,
          rawInterfaces.remoteToolService ?: return@mapState null,
          i18nState,
          environmentScope,
          publishCoroutineScope,
        ),
        tools = RemoteToolsSettingsViewModel(
          devEnvironmentId = devEnvironmentId,
          settingsService = rawInterfaces.settingsService,
          diskUsageService = rawInterfaces.diskUsageService,
          i18nState = i18nState,
          uiGlobalState = uiGlobalState,
          environmentDescriptorManager = environmentDescriptorManager,
          envCoroutineScope = environmentScope,
          publishCoroutineScope = publishCoroutineScope,
        ),
        advanced = RemoteAdvancedSettingsViewModel(
          rawInterfaces.settingsService,
          environmentDescriptorManager,
          environmentScope,
          publishCoroutineScope
        ),
        proxy = RemoteProxySettingsViewModel(
          rawInterfaces.settingsService,
          environmentScope,
          publishCoroutineScope,
          rawInterfaces.remoteProxyPasswordStore
        ),
        remoteDevLogArchiveCollector = remoteDevLogArchiveCollector,
        envCoroutineScope = environmentScope,
      )
    }

  /**
   * RawInterfaces is only checked for null; the self-update model takes no services from it.
   */
  override fun getSelfUpdateViewModel(publishCoroutineScope: CoroutineScope) = rawInterfaces
    .mapState { rawInterfaces ->
      if (rawInterfaces == null) {
        return@mapState null
      }

      RemoteSelfUpdateViewModel()
    }

  /**
   * displayForUpdate is handed through unchanged to the view model; the result follows the same
   * Loading, Success and Error("missing") states as the other ModelState getters.
   */
  override fun getWhatsNewInInstalledToolViewModel(
    channelId: ChannelId,
    displayForUpdate: Boolean,
    publishCoroutineScope: CoroutineScope,
  ) = rawInterfaces
    .mapLatest { rawInterfaces ->
      if (rawInterfaces == null) {
        return@mapLatest EnvironmentViewManager.ModelState.Error("missing")
      }

      EnvironmentViewManager.ModelState.Success(
        WhatsNewInInstalledToolViewModelImpl.create(
          channelId,
          displayForUpdate,
          rawInterfaces.getToolStateManager(publishCoroutineScope),
          rawInterfaces.getToolSettingsManager(publishCoroutineScope),
          toolInstallationDialog,
          i18nState,
          environmentScope
        )
      )
    }
    .stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)

  /**
   * The view model is keyed by distributionId and gets the license agreement and snackbar managers
   * in addition to the state manager bound to publishCoroutineScope.
   */
  override fun getWhatsNewInAvailableToolViewModel(
    distributionId: DistributionId,
    toolName: String,
    publishCoroutineScope: CoroutineScope,
  ) = rawInterfaces
    .mapLatest { rawInterfaces ->
      if (rawInterfaces == null) {
        return@mapLatest EnvironmentViewManager.ModelState.Error("missing")
      }

      EnvironmentViewManager.ModelState.Success(
        WhatsNewInAvailableToolViewModelImpl.create(
          distributionId,
          rawInterfaces.getToolStateManager(publishCoroutineScope),
          uiLicenseAgreementManager,
          snackbarManager,
          toolInstallationDialog,
          i18nState,
          environmentScope
        )
      )
    }
    .stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)

  /**
   * The cast only changes the static type: the underlying flow starts at null and stays null until
   * the first non-null RawInterfaces has produced a list.
   */
  @Suppress("UNCHECKED_CAST")
  override val toolsListViewModel: StateFlow<ToolsListViewModel>
    get() = toolListStateFlow as StateFlow<ToolsListViewModel>
}
