/*
 * Declares a suspending lookup of subscription channels for a tool instance, optionally for one
 * plugin, which may return null.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance

interface EnterprisePluginChannelDetector {
    suspend fun detectPluginChannel(toolInstance: ToolInstance, pluginId: PluginId?): EnterpriseSubscriptionChannels?
}
