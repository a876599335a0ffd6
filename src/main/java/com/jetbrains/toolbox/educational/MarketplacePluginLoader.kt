package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadData
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.flow.StateFlow
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.tinylog.kotlin.Logger

/**
 * Generic plugin loader, that takes latest plugin version compatible with the current product version.
 */
class MarketplacePluginLoader(
    private val toolPluginDownloader: ToolPluginDownloader,
    private val availableTools: StateFlow<AvailableTools>,
    private val settingsManager: SettingsManager,
) {

    /**
     * Builds a download URL, on the marketplace that the internal setting `plugins_source` names, for
     * the newest plugin version that fits this tool's build on the given channel. Lookup failures
     * come back as an Error result, not an exception.
     */
    suspend fun loadLatestCompatiblePlugin(
        toolInstance: ToolInstance,
        pluginId: PluginId,
        channel: String,
    ): PluginDownloadResult {
        // Uses the current snapshot of available tools; a tool missing from it is logged and
        // reported as an Error.
        val toolWithVersions = availableTools.value.tools[toolInstance.tool.toolId]
            ?: return "Failed to find tool with `${toolInstance.tool.toolId}` among available tools".let { message ->
                Logger.warn(message)
                PluginDownloadResult.Error(message)
            }

        // Only IntelliJ-based tools carry a product code, which the build query needs.
        val productCode = toolWithVersions.tool.intelliJProperties?.productCode
            ?: return "Loading plugin for non-IntelliJ tools is not supported".let { message ->
                Logger.warn(message)
                PluginDownloadResult.Error(message)
            }
        val buildNumber = toolInstance.tool.buildNumber

        // The build parameter joins product code and build number with a dash, e.g. "XX" and
        // "100.2" give "XX-100.2".
        val downloadUrl = MarketplaceInstance.of(settingsManager.settings.value.internal.pluginsSource).url.toHttpUrl().newBuilder()
            .addPathSegment("pluginManager")
            .addQueryParameter("action", "download")
            .addQueryParameter("id", pluginId.id)
            .addQueryParameter("build", "$productCode-$buildNumber")
            .addQueryParameter("channel", channel)
            .build()

        return toolPluginDownloader.downloadZippedPlugin(PluginDownloadData(pluginId, downloadUrl, null), null)
    }

}
