/*
 * Collects the enterprise-forced settings for installed IntelliJ-based tools and VS Code, then
 * hands them to the reconfigurator. The tool manager's model is narrowed to tool instances keyed
 * by channel id. Each instance whose channel carries enterprise data becomes a ToolV2 keyed by
 * tool id and build. Both maps go together to reconfigureIfNeeded, which is skipped when no
 * instance yields options.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.enterpriseExtension
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.DisabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.rest.ToolNotifications
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.model.ToolInstance
import org.tinylog.kotlin.Logger

class EnterpriseToolForcedSettingsChecker(
  private val toolManager: ToolManager,
  private val enterpriseToolsReconfigurator: EnterpriseToolsReconfigurator,
) : EnterpriseForcedSettingsChecker {
  /**
   * The finish message is logged only when some instance produced options, because the early
   * return below skips it.
   */
  override suspend fun ensureForcedSettingsAreApplied() {
    Logger.info("Starting TBE forced settings check")
    // Only IntelliJ-based tools and VS Code are checked
    val toolInstancesByChannelId = toolManager.model.value.mapNotNull { it.value.toToolInstanceOrNull()?.let { instance -> it.key to instance } }
      .filter { it.second.channel.intellij != null || (it.second.tool.toolId == WellKnownApplications.VSCode) }
      .toMap()
    // Entries are keyed by tool id and build, so two channels holding the same tool at the same
    // build collapse into one entry, with toMap keeping the later one.
    val options = toolInstancesByChannelId.values.mapNotNull { getToolOptions(it) }.toMap()
    if (options.isEmpty()) return
    enterpriseToolsReconfigurator.reconfigureIfNeeded(toolInstancesByChannelId, options)
    Logger.info("Finished TBE forced settings check")
  }

  /**
   * Returns null when the channel has no enterprise section; otherwise maps its VM options,
   * disabled and not-disabled plugin lists and installed plugins into the ToolV2 shape.
   */
  private fun getToolOptions(toolInstance: ToolInstance): Pair<AppTypeAndBuild, ToolV2>? {
    val enterprise = toolInstance.channel.enterprise ?: return null
    val appExtension = toolInstance.tool.enterpriseExtension
    val appTypeAndBuild = AppTypeAndBuild(toolInstance.tool.toolId, toolInstance.tool.buildNumber)
    val appType = appTypeAndBuild.appType
    val build = appTypeAndBuild.build
    val vmOptions =
      VmOptionsV2(enterpriseVmOptions = enterprise.enterpriseVmOptions ?: emptyList())
    val pluginDisableOptions = DisabledPluginOptionsV2(
      disabled = enterprise.enterpriseDisabledPlugins ?: emptyList(),
      notDisabled = enterprise.enterpriseNotDisabledPlugins ?: emptyList()
    )
    val pluginInstallOptions = EnabledPluginOptionsV2(enterprise.enterpriseInstalledPlugins.map {
      PluginInstallDataV2(
        url = it.url,
        enterpriseSetting = EnterpriseSetting(it.pluginId.id, it.forced, null),
        version = it.version,
        channel = it.channel,
        source = it.source
      )
    })
    val notificationsOptions = ToolNotifications(
      ideExpiration = appExtension?.notification,
    )
    val tbeSettings =
      ToolV2(appType, build, vmOptions, pluginDisableOptions, pluginInstallOptions, notifications = notificationsOptions)
    return appTypeAndBuild to tbeSettings
  }
}
