/*
 * Turns a successful plugin download into an installed and recorded plugin. installPlugin picks
 * the installer that fits the tool and runs it on the downloaded path. It then notes the plugin
 * for notification and returns a copy of the tool instance whose enterprise extension holds an
 * EnterpriseInstalledPlugin record. The instance passed in is left as it was, so only the returned
 * copy carries the record.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.EnterpriseNotificationManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseInstalledPlugin
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.notifications.PluginInfo
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginInstallerImpl
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller
import com.jetbrains.toolbox.intellij.plugins.VSCodePluginInstallerImpl
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

/**
 * Installs a downloaded organisation plugin into a tool, records it in the tool's enterprise
 * extension (so that leaving the organisation removes it again) and notes it for the tool's
 * restart notification.
 */
class EnterprisePluginInstaller(
    private val pluginInstallers: List<ToolPluginInstaller>,
    private val notificationManager: EnterpriseNotificationManager,
) {
    /**
     * Returns the tool instance with the plugin recorded, or null when no installer took the
     * plugin.
     */
    suspend fun installPlugin(
        toolInstance: ToolInstance,
        pluginId: PluginId,
        url: String,
        pluginVersion: BuildNumber?,
        channel: EnterprisePluginChannel,
        source: EnterprisePluginSource?,
        isAutoUpdate: Boolean,
        successResult: PluginDownloadResult.Success,
    ): ToolInstance? {
        val path = successResult.path ?: return null
        val isVSCode = toolInstance.tool.toolId == WellKnownApplications.VSCode
        // VS Code tools take the first VSCodePluginInstallerImpl in the list, and every other tool
        // takes the first IntellijPluginInstallerImpl. If no installer of the right type exists, a
        // warning is logged and the method returns null.
        val installer = pluginInstallers.firstOrNull {
            if (isVSCode) it is VSCodePluginInstallerImpl else it is IntellijPluginInstallerImpl
        } ?: return null.also { Logger.warn("No plugin installer for ${toolInstance.tool.toolId}") }
        val installed = try {
            installer.installPlugin(toolInstance, pluginId, path)
        } catch (e: Exception) {
            // Rethrows when the coroutine was cancelled, so cancellation is not logged as an
            // install failure. Any other failure is logged and gives null, the same as an
            // installer that returns null.
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Failed to install plugin $pluginId into ${toolInstance.tool.toolId}")
            null
        } ?: return null
        // forced takes the auto-update flag. The folder name is only the last segment of where the
        // installer unpacked the plugin, and is null when it reported no path.
        val record = EnterpriseInstalledPlugin(
            pluginId = pluginId,
            forced = isAutoUpdate,
            url = url,
            version = pluginVersion,
            channel = channel,
            source = source,
            unpackedPluginFolderName = installed.pathToPlugin?.name,
            eTag = successResult.eTag,
        )
        notificationManager.addInstalledPluginInfo(toolInstance, PluginInfo(pluginId, null))
        val extensions = toolInstance.channel.extensions
        val extension = extensions.filterIsInstance<EnterpriseChannelExtension>().firstOrNull() ?: EnterpriseChannelExtension()
        // Drops any earlier record with the same plugin id and appends the new one, so there is
        // one record per id. For example, [A, B] plus a new B gives [A, B'].
        val updated = extension.copy(
            enterpriseInstalledPlugins = extension.enterpriseInstalledPlugins.filter { it.pluginId != pluginId } + record
        )
        // Every enterprise extension is removed and the single updated one is appended. A channel
        // without one gains a new extension, and exactly one remains.
        return toolInstance.copy(
            channel = toolInstance.channel.copy(
                extensions = extensions.filter { it !is EnterpriseChannelExtension } + updated
            )
        )
    }
}
