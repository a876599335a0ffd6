/*
 * Returns the stored ETag of an enterprise plugin for a tool instance only when several conditions
 * hold: the plugin is listed in the channel's enterprise installed plugins, and its unpacked
 * folder exists and is non-empty under the tool's plugins directory. If any piece is missing, it
 * returns null.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.tools.model.ToolInstance

import okio.FileSystem

class EnterprisePluginETagProvider(private val fileSystem: FileSystem, private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver) {
    suspend fun getETag(toolInstance: ToolInstance, pluginId: PluginId): String? {
        val enterprise = toolInstance.channel.enterprise ?: return null
        val foundPluginInfo = enterprise.enterpriseInstalledPlugins?.firstOrNull { it.pluginId == pluginId } ?: return null

        // Check if there are unpacked plugin files, otherwise don't report the plugin as installed.
        val pluginsDirectoryPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return null
        val pluginFolderName = foundPluginInfo.unpackedPluginFolderName ?: return null
        val pluginDirectoryPath = pluginsDirectoryPath.resolve(pluginFolderName)
        // listOrNull returns null for a missing directory, and an empty directory is treated the
        // same way, so neither reports an ETag.
        if (fileSystem.listOrNull(pluginDirectoryPath)?.isNotEmpty() != true) return null

        return foundPluginInfo.eTag
    }
}
