/*
 * Builds the view models behind the tool screens on demand, passing each one the managers this
 * class was constructed with. One UILicenseAgreementManager and one ToolInstallationDialog are
 * created with the instance and handed to every view model that takes them, so all screens share
 * them. Lookups by tool or subscription id read the current value of a StateFlow, and an unknown
 * id gives null instead of a view model. Several factories call their create function inside
 * runBlocking, so the calling thread waits until the view model is built.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.viewmodel.tools.impl.AvailableToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstalledToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.SubscriptionOverviewViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolsListViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInInstalledToolViewModelImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking

/**
 * Implements ToolViewManager from injected dependencies. dialogManager and i18nState are plain
 * constructor parameters and are only used while the properties below are initialised.
 */
internal class ToolViewManagerImpl(
  private val availableTools: StateFlow<AvailableTools>,
  private val toolManager: ToolManager,
  private val toolStateManager: ToolStateManager,
  private val toolProcessManager: ToolProcessManager,
  private val toolSettingsManager: ToolSettingsManager,
  private val toolLaunchManager: ToolLaunchManager,
  private val applicationsRefresher: ApplicationsRefresher,
  private val launchRestrictionManager: LaunchRestrictionManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val snackbarManager: SnackbarManager,
  private val environmentDescriptorManager: EnvironmentDescriptorManager,
  private val licenseAgreementManager: LicenseAgreementManager,
  private val storageManager: StorageManager,
  private val settingsManager: SettingsManager,
  dialogManager: DialogManagerImpl,
  private val uiGlobalState: UIGlobalState,
  private val windowManager: WindowManager,
  i18nState: StateFlow<out I18n>,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
  private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
  private val popupWindows: PopupWindows,
  private val testWindowsProvider: TestWindowsProvider,
  private val discoveryService: DiscoveryService,
  private val stationClientProvider: StationServicesClientProvider,
  private val licenseInfoProvider: LicenseInfoProvider,
  private val availableSubscriptionsProvider: AvailableSubscriptionsProvider,
  private val coroutineScope: CoroutineScope
) : ToolViewManager {

  // Stores the constructor's StateFlow<out I18n> as StateFlow<I18n>. StateFlow is covariant in its
  // type, so the assignment needs no cast. Inside member functions this field is what the name
  // i18nState refers to, because the parameter is only in scope during initialisation.
  private val i18nState: StateFlow<I18n> = i18nState

  // Created once per manager instance, so every view model that receives it shares the same
  // license-agreement handling.
  private val uiLicenseAgreementManager: UILicenseAgreementManager =
    UILicenseAgreementManager(uiGlobalState, licenseAgreementManager)

  // Uses this.i18nState to read the property, because in an initializer the bare name would mean
  // the constructor parameter. Properties initialise in declaration order. If this line moved
  // above the i18nState property, that property would still be null here.
  private val toolInstallationDialog: ToolInstallationDialog =
    ToolInstallationDialog(dialogManager, snackbarManager, this.i18nState)

  // Returns a new list view model on every call, marked as not remote. connectedToTbe gets
  // whatever enterpriseConfigManager.isConnected yields at the moment of creation.
  override fun toolsList(): ToolsListViewModel = ToolsListViewModelImpl(
    isRemote = false,
    toolStateManager = toolStateManager,
    connectedToTbe = enterpriseConfigManager.isConnected,
    toolSettingsManager = toolSettingsManager,
    toolProcessManager = toolProcessManager,
    toolLaunchManager = toolLaunchManager,
    applicationsRefresher = applicationsRefresher,
    osIntegrationManager = osIntegrationManager,
    snackbarManager = snackbarManager,
    settingsManager = settingsManager,
    environmentDescriptorManager = environmentDescriptorManager,
    uiLicenseAgreementManager = uiLicenseAgreementManager,
    launchRestrictionManager = launchRestrictionManager,
    toolInstallationDialog = toolInstallationDialog,
    licenseInfoProvider = licenseInfoProvider,
    availableSubscriptionsProvider = availableSubscriptionsProvider,
    i18n = i18nState,
    coroutineScope = coroutineScope,
  )

  // Reads the current snapshot of available tools and does not wait for later updates. It returns
  // null when the map has no entry for toolId.
  private fun getToolWithVersions(toolId: ApplicationType): ToolWithVersions? = availableTools.value.tools[toolId]

  // When the tool is unknown, returns null without creating anything. Otherwise create runs inside
  // runBlocking, blocking the caller until it returns. The view model gets the raw toolId.value
  // and the tool's display name from the snapshot.
  override fun availableToolMeta(toolId: ApplicationType): AvailableToolMetaViewModel? = runBlocking {
    getToolWithVersions(toolId)?.let {
      AvailableToolMetaViewModelImpl.create(
        toolId = toolId.value,
        toolName = it.tool.name,
        toolStateManager = toolStateManager,
        uiLicenseAgreementManager = uiLicenseAgreementManager,
        snackbarManager = snackbarManager,
        toolInstallationDialog = toolInstallationDialog,
        i18nState = i18nState,
        scope = coroutineScope
      )
    }
  }

  // Unlike the available-tool case, there is no lookup here and the result is never null. mapState
  // turns the settings flow into a flow of just the advanced IDE directory flag, so the view model
  // receives that single setting as a state.
  override fun installedToolMeta(channelId: ChannelId): InstalledToolMetaViewModel = runBlocking {
    InstalledToolMetaViewModelImpl.create(
      channelId = channelId,
      toolStateManager = toolStateManager,
      toolSettingsManager = toolSettingsManager,
      enterpriseToolboxSettingsProvider = enterpriseToolboxSettingsProvider,
      environmentDescriptorManager = environmentDescriptorManager,
      osIntegrationManager = osIntegrationManager,
      snackbarManager = snackbarManager,
      toolInstallationDialog = toolInstallationDialog,
      advancedIDEDirectoryManagementEnabledFlow = settingsManager.settings.mapState { it.internal.advancedIDEDirectoryManagementEnabled },
      i18n = i18nState,
      coroutineScope = coroutineScope,
    )
  }

  // Scans the provider's current subscription list and returns the first element whose id matches.
  // With duplicate ids the earliest one wins, and an empty list gives null.
  private fun getAvailableSubscription(subscriptionId: SubscriptionId): Subscription?  =
    availableSubscriptionsProvider.state.value.firstOrNull { it.id == subscriptionId }

  // Builds the overview directly, without runBlocking. It returns null when the subscription is
  // not in the current list.
  override fun getAvailableSubscriptionViewModel(subscriptionId: SubscriptionId): SubscriptionOverviewViewModel?  =
    getAvailableSubscription(subscriptionId)?.let { SubscriptionOverviewViewModelImpl.create(it, toolStateManager, coroutineScope) }

  // Follows the same lookup and null rule as availableToolMeta, but builds the versions view from
  // the same tool snapshot.
  override fun getToolVersionsViewModel(toolId: ApplicationType): ToolVersionsViewModel? = runBlocking {
    getToolWithVersions(toolId)?.let {
      ToolVersionsViewModelImpl.create(
        toolId = toolId.value,
        toolName = it.tool.name,
        toolStateManager = toolStateManager,
        uiLicenseAgreementManager = uiLicenseAgreementManager,
        snackbarManager = snackbarManager,
        toolInstallationDialog = toolInstallationDialog,
        i18nState = i18nState,
        scope = coroutineScope
      )
    }
  }

  // The return type is the concrete implementation class. The arguments are positional, so their
  // order has to match the parameter order of create.
  override fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId): WhatsNewInAvailableToolViewModelImpl = runBlocking {
    WhatsNewInAvailableToolViewModelImpl.create(
      distributionId, toolStateManager, uiLicenseAgreementManager, snackbarManager, toolInstallationDialog, i18nState, coroutineScope
    )
  }

  // displayForUpdate is passed through unchanged, alongside the channel and the shared dialog and
  // settings managers.
  override fun getWhatsNewInInstalledToolViewModel(channelId: ChannelId, displayForUpdate: Boolean): WhatsNewInInstalledToolViewModel = runBlocking {
    WhatsNewInInstalledToolViewModelImpl.create(
      channelId, displayForUpdate, toolStateManager, toolSettingsManager, toolInstallationDialog, i18nState, coroutineScope
    )
  }

  // The kitchen sink gets this manager so it can open other views.
  override fun kitchenSink(): KitchenSinkViewModel = KitchenSinkViewModel(
    windowManager = windowManager,
    storageManager = storageManager,
    popupWindows = popupWindows,
    testWindows = testWindowsProvider,
    discoveryService = discoveryService,
    clientProvider = stationClientProvider,
    enterpriseAccountProvider = enterpriseAccountProvider,
    scope = coroutineScope,
    toolManager = this
  )

  // Built directly on every call, with no coroutine scope and no blocking. It uses the raw
  // licenseAgreementManager and uiGlobalState rather than the shared UI wrapper.
  override fun licenseAgreement(licenseAgreement: LicenseAgreement, toolName: String): LicenseAgreementViewModel =
    LicenseAgreementViewModel(
      licenseAgreement = licenseAgreement,
      toolName = toolName,
      licenseAgreementManager = licenseAgreementManager,
      uiGlobalState = uiGlobalState
    )

  // Passes the injected ToolManager field as toolManager. kitchenSink passes this manager instead
  // under the same parameter name.
  override fun proposeInstall(toolBuild: ToolBuild): InstallToolViewModelImpl =
    InstallToolViewModelImpl(
      toolBuild = toolBuild,
      uiGlobalState = uiGlobalState,
      toolManager = toolManager
    )

}
