/*
 * Downloads plugin packages for tools of VSCode type. Marketplace plugins are not downloaded at
 * all, because the CLI can install them by ID. Plugins from other sources are saved to a uniquely
 * named .vsix file in the download directory through the shared PluginDownloaderCommon logic.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.InstalledTool
import okio.FileSystem
import java.util.UUID

class VSCodePluginDownloaderImpl(
    private val downloadManager: DownloadManager,
    private val fileSystem: FileSystem,
) : PluginDownloaderCommon(downloadManager, fileSystem), ToolPluginDownloader {
    override suspend fun downloadZippedPlugin(pluginDownloadData: PluginDownloadData, eTag: String?)
    : PluginDownloadResult {
        // The result carries no file here, and VSCodePluginInstallerImpl falls back to the plugin
        // ID when it gets no downloaded path.
        if (pluginDownloadData.source == "MARKETPLACE") {
            // For VSCode we have means to install plugins directly by ID
            return PluginDownloadResult.Success(null, null)
        }

        fileSystem.createDirectories(downloadManager.downloadDirectory)
        // A random UUID file name keeps repeated or concurrent downloads from overwriting each
        // other's files.
        val pluginFile = downloadManager.downloadDirectory.resolve("${UUID.randomUUID()}.vsix")
        return downloadZippedPlugin(pluginDownloadData.url, pluginDownloadData.pluginId, eTag, pluginFile)
    }

    override fun matches(tool: InstalledTool): Boolean {
        return with(WellKnownApplications) { tool.toolId.isVSCodeType() }
    }
}
