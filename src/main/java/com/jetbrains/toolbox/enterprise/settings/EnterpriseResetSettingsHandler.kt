/*
 * Resets a tool instance's enterprise state. It removes the disabled-plugins file and the plugin
 * subscriptions, then strips the enterprise extensions from both the channel and the tool. The
 * stripped copy goes to the configurator, and the configurator's result is returned.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolInstance

class EnterpriseResetSettingsHandler(
    private val disabledPluginsManager: EnterpriseDisabledPluginsManager,
    private val enterpriseToolConfigurator: EnterpriseToolConfigurator,
    private val enterprisePluginSubscriptionsCleaner: EnterprisePluginSubscriptionsCleaner,
) : ResetToolSettingsHandler {

    override suspend fun resetSettings(toolInstance: ToolInstance): ToolInstance {
        // Channels without enterprise data are returned unchanged, so no files or subscriptions
        // are touched.
        if (toolInstance.channel.enterprise == null) return toolInstance

        disabledPluginsManager.removeDisabledPluginsFile(toolInstance)
        enterprisePluginSubscriptionsCleaner.removePluginSubscriptions(toolInstance)

        // Copies are built instead of changing the input; only enterprise-typed extensions are
        // dropped, and all other extensions are kept.
        val channel = toolInstance.channel.copy(
            extensions = toolInstance.channel.extensions.filter { it !is EnterpriseChannelExtension },
        )

        val tool = toolInstance.tool.copy(
            extensions = toolInstance.tool.extensions.filter { it !is EnterpriseToolExtension },
        )

        val toolWithEmptyExtension = toolInstance.copy(channel = channel, tool = tool)
        // The configurator receives an instance with no enterprise extensions left, and its result
        // replaces the input.
        return enterpriseToolConfigurator.configure(toolWithEmptyExtension)
    }

}
