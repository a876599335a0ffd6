/*
 * Rebuilds a ToolInstance from an enterprise ToolV2 profile by copying the instance, its tool and
 * its channel with new extension lists, never mutating the input. updateToolInstance first makes
 * sure the channel has an EnterpriseChannelExtension, since the VM-option and plugin steps only
 * rewrite existing ones and would otherwise leave the channel unchanged. The expiration
 * notification is stored on the tool in an EnterpriseToolExtension, which is added when missing.
 * The "without" variants clear enterprise data by passing null or an empty list to the same
 * updaters.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance

object EnterpriseToolInstanceUpdater {


  fun updateToolInstance(toolInstance: ToolInstance, option: ToolV2): ToolInstance {
    // A default extension is appended only when none exists, so repeated calls do not stack
    // duplicates.
    val channelWithExtension = if (toolInstance.channel.extensions.none { it is EnterpriseChannelExtension }) {
      toolInstance.channel.copy(extensions = toolInstance.channel.extensions + EnterpriseChannelExtension())
    } else {
      toolInstance.channel
    }
    var newToolInstance = toolInstance.copy(channel = channelWithExtension)
    newToolInstance = updateToolInstanceWithRestrictionNotification(newToolInstance, option.notifications.ideExpiration)
    newToolInstance = updateToolInstanceWithEnterpriseVmOptions(newToolInstance, option.vmOptions.enterpriseVmOptions)
    newToolInstance = updateToolInstanceWithEnterpriseDisabledPlugins(newToolInstance, option.disabledPlugins.disabled,
      option.disabledPlugins.notDisabled)
    newToolInstance = updateToolInstanceWithEnterpriseRequiredPlugins(newToolInstance, option.enabledPlugins.autoInstalled)
    return newToolInstance
  }

  fun updateToolInstanceWithRestrictionNotification(toolInstance: ToolInstance, notification: ToolNotification?): ToolInstance {
    val tool = toolInstance.tool
    val toolExtensions = if (tool.extensions.any { it is EnterpriseToolExtension }) {
      tool
        .extensions
        .map {
          if (it is EnterpriseToolExtension) {
            // Every EnterpriseToolExtension in the list is replaced; when copy yields null, a
            // fresh extension holding just the notification takes its place.
            it.copy(notification) ?: EnterpriseToolExtension(notification)
          } else {
            it
          }
        }
    } else {
      // With no enterprise extension yet, one is appended even when the notification is null.
      tool.extensions + EnterpriseToolExtension(notification)
    }
    return toolInstance.copy(
      tool = tool.copy(
        extensions = toolExtensions
      )
    )
  }

  fun updateToolInstanceWithEnterpriseVmOptions(toolInstance: ToolInstance, vmOptions: List<EnterpriseVmOption>?): ToolInstance {
    val channel = toolInstance.channel
    val extensions = channel.extensions
      .map { ext ->
        if (ext is EnterpriseChannelExtension) {
          // Every enterprise channel extension gets the same list; if the channel has none, the
          // extensions come back unchanged.
          ext.copy(enterpriseVmOptions = vmOptions)
        } else {
          ext
        }
      }
    return toolInstance.copy(
      channel = channel.copy(
        extensions = extensions
      )
    )
  }

  fun updateToolInstanceWithoutEnterpriseVmOptions(toolInstance: ToolInstance): ToolInstance {
    // Null replaces any stored VM options, which clears them.
    return updateToolInstanceWithEnterpriseVmOptions(toolInstance, null)
  }

  fun updateToolInstanceWithEnterpriseDisabledPlugins(
    toolInstance: ToolInstance,
    disabledPlugins: List<EnterpriseSetting>?,
    notDisabledPlugins: List<EnterpriseSetting>?,
  ): ToolInstance {
    val channel = toolInstance.channel
    val extensions = channel.extensions
      .map { ext ->
        if (ext is EnterpriseChannelExtension) {
          // Both lists are replaced together, so a null for either one clears that list.
          ext.copy(enterpriseDisabledPlugins = disabledPlugins, enterpriseNotDisabledPlugins = notDisabledPlugins)
        } else {
          ext
        }
      }
    return toolInstance.copy(
      channel = channel.copy(
        extensions = extensions
      )
    )
  }

  fun updateToolInstanceWithoutEnterpriseDisabledPlugins(
    toolInstance: ToolInstance
  ): ToolInstance {
    return updateToolInstanceWithEnterpriseDisabledPlugins(toolInstance, null, null)
  }

  fun updateToolInstanceWithEnterpriseRequiredPlugins(
    toolInstance: ToolInstance,
    autoInstalledPlugins: List<PluginInstallDataV2>,
  ): ToolInstance {
    // associateBy keeps the last entry when two settings share the same plugin id.
    val autoInstalledPluginsByPluginId = autoInstalledPlugins.associateBy { PluginId(it.enterpriseSetting.value) }

    val channel = toolInstance.channel
    val extensions = channel.extensions
      .map { ext ->
        if (ext is EnterpriseChannelExtension) {
          // Installed plugins that are no longer auto-installed are dropped
          val forcedPlugins = ext.enterpriseInstalledPlugins
            .mapNotNull { installedPlugin ->
              autoInstalledPluginsByPluginId[installedPlugin.pluginId]
                ?.let { pluginData ->
                  installedPlugin.copy(forced = pluginData.enterpriseSetting.forced)
                }
            }

          // Only plugins already listed as installed survive, with their forced flag refreshed;
          // for installed [a, b] and auto-installed [b forced, c], the result is [b with forced
          // true], and c is not added here.
          ext.copy(enterpriseInstalledPlugins = forcedPlugins)
        } else {
          ext
        }
      }
    return toolInstance.copy(
      channel = channel.copy(
        extensions = extensions
      )
    )
  }

  fun updateToolInstanceWithoutEnterpriseRequiredPlugins(
    toolInstance: ToolInstance,
  ): ToolInstance {
    // An empty list matches no plugin, so every installed-plugin entry in each enterprise channel
    // extension is dropped.
    return updateToolInstanceWithEnterpriseRequiredPlugins(toolInstance, emptyList())
  }
}
