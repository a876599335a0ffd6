/*
 * Installs a plugin into a VSCode-type tool instance by running the CLI install command, using the
 * downloaded file when there is one and the plugin ID otherwise.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

class VSCodePluginInstallerImpl(
    private val vsCodeCliRunner: VSCodeCliRunner,
) : ToolPluginInstaller {
    override suspend fun installPlugin(
        toolInstance: ToolInstance,
        pluginId: PluginId,
        downloadedPluginPath: Path?
    ): InstallSuccess? {
        // A null result means this installer doesn't handle the tool; the method returns the same
        // null when the CLI command fails.
        if (!with(WellKnownApplications) { toolInstance.tool.toolId.isVSCodeType() }) {
            return null
        }

        val pathOrId = downloadedPluginPath?.toString() ?: pluginId.id
        val isPluginInstalled = vsCodeCliRunner.runVSCodeCLICommand(
            toolInstance,
            VSCodeCommand.installExtension(pluginId.id, pathOrId)
        )
        return if (isPluginInstalled) InstallSuccess(downloadedPluginPath) else null
    }
}
