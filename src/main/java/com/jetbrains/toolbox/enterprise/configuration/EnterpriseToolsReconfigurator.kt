/*
 * Applies enterprise-managed settings (VM options, disabled and required plugins, IDE expiration
 * notifications) to installed tool instances. Both public entry points walk the
 * channel-to-instance map, skip unmanaged channels, pick the ToolV2 options by tool id and build,
 * and prohibit launching with CONFIGURING_BY_ENTERPRISE. A child coroutine per tool then fetches
 * loaded plugins, downloads required plugins and computes VM-option and disabled-plugin changes
 * concurrently, and composeToolUpdates merges them into one update. When that update warrants
 * action, toolManager.reconfigureClosed runs a multistep configurator ending in a
 * configuration-ended step; otherwise the launch prohibition is lifted directly.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.tools.WellKnownApplications.ifNonVSCodeOrNull
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.EnterpriseToolTerminatorFactory
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseRequiredPluginSetting
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager.LaunchProhibitionReason
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

/**
 * Holds no mutable state of its own; all per-channel state lives in toolManager's model and in
 * launchRestrictionManager, so concurrent per-tool coroutines only share those collaborators.
 */
@Suppress("LongMethod")
class EnterpriseToolsReconfigurator(
  private val toolManager: ToolManager,
  private val launchRestrictionManager: LaunchRestrictionManager,
  private val enterpriseToolConfigurationStepsFactory: EnterpriseToolConfigurationStepsFactory,
  private val enterpriseToolTerminatorFactory: EnterpriseToolTerminatorFactory,
  private val enterpriseDisabledPluginsChangesCalculator: EnterpriseDisabledPluginsChangesCalculator,
  private val enterpriseVmOptionsChangesCalculator: EnterpriseVmOptionsChangesCalculator,
  private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterpriseIntelliJToolLoadedPluginsClient: EnterpriseIntelliJToolLoadedPluginsClient,
  private val toolRunningStatusChecker: ToolRunningStatusChecker,
) {

  /**
   * Finishes only when every launched per-tool coroutine has finished, because coroutineScope
   * waits for its children. Unlike reconfigureIfNeeded, a tool with no entry in options is still
   * processed with default options, and non-IntelliJ tools get their restriction notification
   * updated.
   */
  suspend fun reconfigure(
    toolInstancesByChannelId: Map<ChannelId, ToolInstance>,
    options: Map<AppTypeAndBuild, ToolV2>,
  ) = coroutineScope {
    // Read once for all tools; without an enterprise config nothing is touched, not even launch
    // restrictions.
    val configPath = enterpriseConfigManager.config.value?.configPath ?: return@coroutineScope
    // The loop body runs sequentially, but each configurable tool's heavy work is launched as its
    // own coroutine, so several tools are configured in parallel; return@forEach just moves on to
    // the next tool.
    toolInstancesByChannelId.forEach { (channelId, toolInstance) ->
      if (toolInstance.channel.enterprise?.isUnmanaged == true) {
        Logger.info("Tool ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} is unmanaged, skipping TBE configuration")
        return@forEach
      }
      val appTypeAndBuild = AppTypeAndBuild(toolInstance.tool.toolId, toolInstance.tool.buildNumber)
      // Missing options fall back to a ToolV2 built only from app type and build, so the
      // calculations below still run against that default.
      val option = options[appTypeAndBuild] ?: ToolV2(appTypeAndBuild.appType, appTypeAndBuild.build)
      Logger.debug { "Initial options for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} are $option" }

      // These apps are skipped before any notification update or launch prohibition.
      if (appTypeAndBuild.appType in WellKnownApplications.nonConfigurableByEnterprise) {
        return@forEach
      }

      // ifNonVSCodeOrNull yields null for VS Code, so the `== true` comparison treats VS Code as
      // configurable and only marks non-VS Code tools lacking an IntelliJ extension.
      val isNotIntellijTool = toolInstance.ifNonVSCodeOrNull {
        toolInstance.tool.intellijExtension == null
      } == true
      if (isNotIntellijTool) {
        // Such tools only get the IDE expiration notification written into their instance; no
        // launch prohibition or plugin work happens for them.
        toolManager.changeToolInstance(channelId) { tool ->
          EnterpriseToolInstanceUpdater.updateToolInstanceWithRestrictionNotification(tool, option.notifications.ideExpiration)
        }
        return@forEach
      }

      // Set before the coroutine starts so the tool cannot be started while changes are computed;
      // it is lifted either by the configuration-ended step or by allowLaunch in the no-update
      // branch.
      launchRestrictionManager.prohibitLaunch(
        channelId = channelId,
        reason = LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE,
      )
      launch {
        // One deferred shared by the download and the disabled-plugins calculation; awaiting it
        // twice returns the same list without calling the client again.
        val installedPlugins = async { enterpriseIntelliJToolLoadedPluginsClient.getLoadedPlugins(toolInstance) }
        // Waits for the loaded plugins first, so downloading overlaps with the VM-options
        // calculation but not with the plugins query.
        val loadingPlugins = async {
          enterpriseRequiredPluginsManager.downloadPlugins(toolInstance, option.enabledPlugins, installedPlugins.await())
        }
        // VS Code tools have no VM options to configure
        val calculatingVmOptionsChanges = toolInstance.ifNonVSCodeOrNull {
          async {
            enterpriseVmOptionsChangesCalculator.calculateChanges(toolInstance, option.vmOptions, configPath)
          }
        } ?: async { EnterpriseVmOptionsChangesCalculator.Result.MissingVmOptionsFile }

        // Runs in this coroutine once loaded plugins are known, while VM-option calculation and
        // downloads continue in their own async jobs.
        val disabledPluginsChanges = enterpriseDisabledPluginsChangesCalculator.calculateChanges(
          toolInstance,
          option.disabledPlugins,
          option.enabledPlugins,
          installedPlugins.await(),
          option.pluginRules,
        )
        val vmOptionsChanges = calculatingVmOptionsChanges.await()
        val plugins = loadingPlugins.await()

        // Keeps only auto-installed plugins that actually appear among the downloaded ones.
        // Example: autoInstalled lists A and B, only A was downloaded, so the result is one
        // setting for A with A's configured version.
        val requiredPluginSettings =
          option.enabledPlugins.autoInstalled.mapNotNull { plugin ->
            val enterpriseSetting = plugin.enterpriseSetting
            plugins.find { it.pluginId.id == enterpriseSetting.value }?.let {
              EnterpriseRequiredPluginSetting(enterpriseSetting, plugin.version)
            }
          }

        val updates = composeToolUpdates(
          vmOptionsChanges = vmOptionsChanges,
          disabledPluginsChanges = disabledPluginsChanges,
          downloadedPlugins = requiredPluginSettings,
        )
        // Branches are tried in order. VM-option changes, predefined VM-option changes or an
        // immediate disabled-plugins update always trigger reconfiguration; other
        // disabled/not-disabled changes only trigger it when the tool is not running, otherwise
        // evaluation falls through to the required-plugins check.
        val needToUpdate = when {
          !updates.vmOptions.isNullOrEmpty() -> true
          !updates.predefinedVmOptions.isNullOrEmpty() || updates.doesContainImmediateDisabledPluginsUpdate -> true
          (!updates.disabledPlugins.isNullOrEmpty() || !updates.notDisabledPlugins.isNullOrEmpty()) && !toolRunningStatusChecker.isRunning(toolInstance) -> true
          !updates.requiredPlugins.isNullOrEmpty() -> true
          else -> false
        }
        if (needToUpdate) {
          Logger.info { "There are updates for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} to be applied." }
          Logger.debug { "Final calculated changes for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} are $updates" }
          // listOfNotNull drops null steps: for VS Code the notification and VM-options steps are
          // absent, and the notification step is also absent when ideExpiration is null.
          toolManager.reconfigureClosed(
            channelId = channelId,
            terminator = enterpriseToolTerminatorFactory.createToolTerminator(updates = updates),
            reconfigurator = EnterpriseMultistepToolConfigurator(
              steps = listOfNotNull(
                toolInstance.ifNonVSCodeOrNull {
                  option.notifications.ideExpiration?.let { enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(it) }
                },
                toolInstance.ifNonVSCodeOrNull {
                  enterpriseToolConfigurationStepsFactory.createVmOptionsConfigurationStep(
                    vmOptions = option.vmOptions,
                    vmOptionsChanges = vmOptionsChanges,
                  )
                },
                enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(
                  disabledPlugins = option.disabledPlugins,
                  disabledPluginsChanges = disabledPluginsChanges,
                ),
                enterpriseToolConfigurationStepsFactory.createRequiredPluginsConfigurationStep(
                  enabledPlugins = option.enabledPlugins,
                  downloadedPlugins = plugins,
                ),
                enterpriseToolConfigurationStepsFactory.createConfigurationEndedStep(
                  channelId = channelId,
                  launchRestrictionManager = launchRestrictionManager,
                ),
              ),
            ),
          )
        } else {
          Logger.info { "There are no updates for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} to be applied." }
          // The launch permission is restored inside the instance change, and the stored options
          // omit plugin ids whose disable or enable change was postponable.
          toolManager.changeToolInstance(channelId) { toolInstance: ToolInstance ->
            launchRestrictionManager.allowLaunch(
              channelId = channelId,
              reason = LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE,
            )
            EnterpriseToolInstanceUpdater.updateToolInstance(
              toolInstance,
              option.removePostponedDisabledPlugins(
                disabledPluginsChanges = disabledPluginsChanges,
              ),
            )
          }
        }
      }
    }
  }

  /**
   * Differs from reconfigure: tools without options are skipped, non-IntelliJ tools are ignored
   * entirely, nonConfigurableByEnterprise is not checked, channels already in ConfigurationPending
   * are skipped, predefined VM-option changes alone do not trigger work, and no notification step
   * is added.
   */
  suspend fun reconfigureIfNeeded(
    toolInstancesByChannelId: Map<ChannelId, ToolInstance>,
    options: Map<AppTypeAndBuild, ToolV2>,
  ) = coroutineScope {
    toolInstancesByChannelId.forEach { (channelId, toolInstance) ->
      if (toolInstance.channel.enterprise?.isUnmanaged == true) {
        Logger.info("The following tool ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} is unmanaged, skipping TBE configuration")
        return@forEach
      }
      // Read per tool; a null config returns from the whole scope, leaving later tools unprocessed
      // while coroutines already launched for earlier tools still run to completion before the
      // call returns.
      val configPath = enterpriseConfigManager.config.value?.configPath ?: return@coroutineScope

      val isNotIntellijTool = toolInstance.ifNonVSCodeOrNull {
        toolInstance.tool.intellijExtension == null
      } == true
      if (isNotIntellijTool) {
        return@forEach
      }

      val appTypeAndBuild = AppTypeAndBuild(toolInstance.tool.toolId, toolInstance.tool.buildNumber)
      // Without explicit options there is nothing to force, so the tool is skipped.
      val option = options[appTypeAndBuild] ?: return@forEach
      Logger.debug { "Initial options for forced reconfigure ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} are $option" }

      // Checked before prohibiting launch, so a pending channel is left as it is.
      if (toolManager.model.value[channelId] is ChannelState.ConfigurationPending) {
        Logger.info("Skip TBE forced settings reapplication since ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} is already in the `ConfigurationPending` state")
        return@forEach
      }

      launchRestrictionManager.prohibitLaunch(
        channelId = channelId,
        reason = LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE,
      )
      launch {
        val installedPlugins = async { enterpriseIntelliJToolLoadedPluginsClient.getLoadedPlugins(toolInstance) }
        val loadingPlugins = async {
          enterpriseRequiredPluginsManager.downloadPlugins(toolInstance, option.enabledPlugins, installedPlugins.await())
        }
        // VS Code tools have no VM options to configure
        val calculatingVmOptionsChanges = toolInstance.ifNonVSCodeOrNull {
          async {
            enterpriseVmOptionsChangesCalculator.calculateChanges(toolInstance, option.vmOptions, configPath)
          }
        } ?: async { EnterpriseVmOptionsChangesCalculator.Result.MissingVmOptionsFile }

        val disabledPluginsChanges = enterpriseDisabledPluginsChangesCalculator.calculateChanges(
          toolInstance,
          option.disabledPlugins,
          option.enabledPlugins,
          installedPlugins.await(),
          option.pluginRules,
        )
        val vmOptionsChanges = calculatingVmOptionsChanges.await()
        val plugins = loadingPlugins.await()

        val requiredPluginSettings =
          option.enabledPlugins.autoInstalled.mapNotNull { plugin ->
            val enterpriseSetting = plugin.enterpriseSetting
            plugins.find { it.pluginId.id == enterpriseSetting.value }?.let {
              EnterpriseRequiredPluginSetting(enterpriseSetting, plugin.version)
            }
          }

        val updates = composeToolUpdates(
          vmOptionsChanges = vmOptionsChanges,
          disabledPluginsChanges = disabledPluginsChanges,
          downloadedPlugins = requiredPluginSettings,
        )
        val needToUpdate = when {
          // predefinedVmOptions is not considered here, so a ChangesInPredefinedOptions result
          // with no other changes leads to the no-update branch.
          !updates.vmOptions.isNullOrEmpty() || updates.doesContainImmediateDisabledPluginsUpdate -> true
          (!updates.disabledPlugins.isNullOrEmpty() || !updates.notDisabledPlugins.isNullOrEmpty()) && !toolRunningStatusChecker.isRunning(toolInstance) -> true
          !updates.requiredPlugins.isNullOrEmpty() -> true
          else -> false
        }
        if (needToUpdate) {
          // Rechecked because the channel may have entered ConfigurationPending while plugins were
          // downloading and changes were computed.
          if (toolManager.model.value[channelId] is ChannelState.ConfigurationPending) {
            Logger.info("Skip TBE forced settings reapplication since ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} is already in the `ConfigurationPending` state")
            return@launch
          }
          Logger.info("TBE forced settings will be reapplied to ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
          toolManager.reconfigureClosed(
            channelId = channelId,
            terminator = enterpriseToolTerminatorFactory.createToolTerminator(updates = updates),
            reconfigurator = EnterpriseMultistepToolConfigurator(
              steps = listOfNotNull(
                toolInstance.ifNonVSCodeOrNull {
                  enterpriseToolConfigurationStepsFactory.createVmOptionsConfigurationStep(
                    vmOptions = option.vmOptions,
                    vmOptionsChanges = vmOptionsChanges,
                  )
                },
                enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(
                  disabledPlugins = option.disabledPlugins,
                  disabledPluginsChanges = disabledPluginsChanges,
                ),
                enterpriseToolConfigurationStepsFactory.createRequiredPluginsConfigurationStep(
                  enabledPlugins = option.enabledPlugins,
                  downloadedPlugins = plugins,
                ),
                enterpriseToolConfigurationStepsFactory.createConfigurationEndedStep(
                  channelId = channelId,
                  launchRestrictionManager = launchRestrictionManager,
                ),
              ),
            ),
          )
        } else {
          // Only the launch prohibition is lifted; the tool instance itself is not changed on this
          // path.
          Logger.info("No forced TBE settings to reapply to ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
          launchRestrictionManager.allowLaunch(
            channelId = channelId,
            reason = LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE,
          )
        }
      }
    }
  }

  /**
   * Starts from a default Update and fills fields one by one. A single VM-options result can match
   * at most one of Changes or ChangesInPredefinedOptions; any other result leaves both VM-option
   * fields at their defaults.
   */
  private fun composeToolUpdates(
    vmOptionsChanges: EnterpriseVmOptionsChangesCalculator.Result,
    disabledPluginsChanges: EnterpriseDisabledPluginsChangesCalculator.Result,
    downloadedPlugins: List<EnterpriseRequiredPluginSetting>,
  ): EnterpriseToolUpdates.Update {
    return EnterpriseToolUpdates.Update()
      .let {
        if (vmOptionsChanges is EnterpriseVmOptionsChangesCalculator.Result.Changes) {
          it.copy(vmOptions = vmOptionsChanges.vmOptions)
        } else it
      }
      .let {
        if (vmOptionsChanges is EnterpriseVmOptionsChangesCalculator.Result.ChangesInPredefinedOptions) {
          it.copy(predefinedVmOptions = vmOptionsChanges.vmOptions)
        } else it
      }
      .let {
        // All three disabled-plugin fields come from one Changes result, so they are either all
        // set together or all left at defaults.
        if (disabledPluginsChanges is EnterpriseDisabledPluginsChangesCalculator.Result.Changes) {
          it.copy(
            disabledPlugins = disabledPluginsChanges.enterpriseDisabledPlugins,
            notDisabledPlugins = disabledPluginsChanges.enterpriseNotDisabledPlugins,
            doesContainImmediateDisabledPluginsUpdate = disabledPluginsChanges.doesRequireImmediateUpdate
          )
        } else it
      }
      .let {
        // An empty list leaves requiredPlugins at its default, which the needToUpdate checks treat
        // as no required-plugin work.
        if (downloadedPlugins.isNotEmpty()) {
          it.copy(requiredPlugins = downloadedPlugins)
        } else it
      }
  }

  /**
   * Removes ids whose change was postponable from the options stored on the instance. Example:
   * disabled [a, b] with postponableDisableChanges [b] becomes disabled [a]; notDisabled is
   * filtered the same way by postponableEnableChanges.
   */
  private fun ToolV2.removePostponedDisabledPlugins(
    disabledPluginsChanges: EnterpriseDisabledPluginsChangesCalculator.Result,
  ): ToolV2 {
    return when (disabledPluginsChanges) {
      is EnterpriseDisabledPluginsChangesCalculator.Result.Changes -> {
        // Both postponable sets empty means filtering would change nothing, so the receiver is
        // returned without copying.
        if (disabledPluginsChanges.postponableDisableChanges.isEmpty()
          && disabledPluginsChanges.postponableEnableChanges.isEmpty()
        ) return this

        copy(
          disabledPlugins = disabledPlugins.copy(
            disabled = disabledPlugins.disabled.filterNot { pluginId ->
              pluginId in disabledPluginsChanges.postponableDisableChanges
            },
            notDisabled = disabledPlugins.notDisabled.filterNot { pluginId ->
              pluginId in disabledPluginsChanges.postponableEnableChanges
            }
          )
        )
      }

      else -> this
    }
  }
}
