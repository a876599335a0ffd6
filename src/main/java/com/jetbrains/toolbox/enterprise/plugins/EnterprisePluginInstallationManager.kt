/*
 * Declares how an enterprise plugin is installed into a tool instance from a download URL, given
 * its id, optional version, channel and source, returning a ToolInstance.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import okhttp3.HttpUrl

interface EnterprisePluginInstallationManager {
    suspend fun installPlugin(
        toolInstance: ToolInstance,
        pluginUrl: HttpUrl,
        pluginId: PluginId,
        pluginVersion: BuildNumber?,
        pluginChannel: EnterprisePluginChannel,
        pluginSource: EnterprisePluginSource?,
    ): ToolInstance
}
