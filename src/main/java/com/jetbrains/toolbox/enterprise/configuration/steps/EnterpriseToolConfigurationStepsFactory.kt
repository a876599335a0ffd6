/*
 * Builds the enterprise configuration steps that are run against a tool instance. The constructor
 * holds the long-lived managers, the configurator and the file system, and each create method
 * pairs them with per-call policy data such as options, computed changes, downloaded plugins or a
 * channel. Every step exposes the same contract: it takes a ToolInstance and returns the instance
 * to pass on. Callers choose which steps to create and in what order; the factory itself keeps no
 * mutable state.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.DisabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem

/**
 * Its dependencies are injected once and shared by every step it creates, so two steps built by
 * the same factory use the same manager objects.
 */
class EnterpriseToolConfigurationStepsFactory(
  private val fileSystem: FileSystem,
  private val toolDisabledPluginsManagers: List<ToolDisabledPluginsManager>,
  private val enterpriseVmOptionsManager: EnterpriseVmOptionsManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
  private val vsCodeConfigurator: VSCodeConfigurator,
) {

  /**
   * Needs no injected dependency; the notification alone drives the step.
   */
  fun createRestrictionNotificationConfigurationStep(ideExpiration: ToolNotification): EnterpriseToolConfigurationStep =
    EnterpriseRestrictionNotificationConfigurationStep(ideExpiration)

  /**
   * The change result passed here decides which branch the step takes when it runs. The options
   * object supplies the values that get recorded on the tool instance.
   */
  fun createVmOptionsConfigurationStep(
    vmOptions: VmOptionsV2,
    vmOptionsChanges: EnterpriseVmOptionsChangesCalculator.Result,
  ): EnterpriseToolConfigurationStep =
    EnterpriseVmOptionsConfigurationStep(
      enterpriseVmOptionsManager = enterpriseVmOptionsManager,
      enterpriseConfigManager = enterpriseConfigManager,
      vmOptions = vmOptions,
      vmOptionsChanges = vmOptionsChanges,
    )

  /**
   * Every tool-specific disabled-plugins manager is handed over as one list, and the step receives
   * the desired state together with its computed diff.
   */
  fun createDisabledPluginsConfigurationStep(
    disabledPlugins: DisabledPluginOptionsV2,
    disabledPluginsChanges: EnterpriseDisabledPluginsChangesCalculator.Result,
  ): EnterpriseToolConfigurationStep =
    EnterpriseDisabledPluginsConfigurationStep(
      toolDisabledPluginsManagers = toolDisabledPluginsManagers,
      disabledPlugins = disabledPlugins,
      disabledPluginsChanges = disabledPluginsChanges,
    )

  /**
   * Plugins must already be downloaded; the step is given the batch results and the file system
   * rather than fetching anything itself.
   */
  fun createRequiredPluginsConfigurationStep(
    enabledPlugins: EnabledPluginOptionsV2,
    downloadedPlugins: List<EnterprisePluginsBatchLoader.Result>,
  ): EnterpriseToolConfigurationStep =
    EnterpriseRequiredPluginsConfigurationStep(
      fileSystem = fileSystem,
      enterpriseRequiredPluginsManager = enterpriseRequiredPluginsManager,
      enabledPlugins = enabledPlugins,
      downloadedPlugins = downloadedPlugins,
    )

  /**
   * An inline step: it rewrites the VS Code config on each run, unlike the once-only write in
   * VSCodeConfigurator.onRefresh, and passes the tool instance through unchanged.
   */
  fun createVsCodeConfigurationStep() = object : EnterpriseToolConfigurationStep {
    override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
      vsCodeConfigurator.writeConfig()
      return toolInstance
    }
  }

  /**
   * Built with a caller-supplied LaunchRestrictionManager instead of an injected one, so each call
   * can target a different channel and manager.
   */
  fun createConfigurationEndedStep(
    channelId: ChannelId,
    launchRestrictionManager: LaunchRestrictionManager,
  ): EnterpriseToolConfigurationStep =
    EnterpriseInitialConfigurationEndedStep(
      channelId = channelId,
      launchRestrictionManager = launchRestrictionManager,
    )
}
