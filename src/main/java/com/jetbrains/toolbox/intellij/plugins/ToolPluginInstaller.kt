/*
 * Contract for installing a plugin into a tool instance from an optional path. It returns an
 * InstallSuccess or null.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

interface ToolPluginInstaller {

    suspend fun installPlugin(toolInstance: ToolInstance, pluginId: PluginId, path: Path?): InstallSuccess?
}
