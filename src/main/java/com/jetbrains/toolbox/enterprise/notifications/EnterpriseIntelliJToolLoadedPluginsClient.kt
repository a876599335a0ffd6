/*
 * Asks a running IntelliJ-based IDE, over a local HTTP connection, which plugins it has loaded,
 * and turns the JSON reply into a LoadedPlugins result. getLoadedPlugins checks that the tool is
 * running, resolves the IDE address from its default vmoptions, connects, validates the response,
 * reads the body and decodes it with the serializable classes below. Every failed check returns
 * LoadedPlugins.Unknown rather than Known.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.serialization.Serializable
import org.tinylog.kotlin.Logger

class EnterpriseIntelliJToolLoadedPluginsClient(
    private val intellijAddressParser: IntelliJLocalAddressInfoProvider,
    private val httpUtilsConnector: HttpUtilsConnector,
    private val toolRunningStatusChecker: ToolRunningStatusChecker
) {

    suspend fun getLoadedPlugins(toolInstance: ToolInstance): LoadedPlugins {
        Logger.info { "Fetching loaded plugins for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}." }

        // A stopped IDE cannot answer, so no connection is attempted.
        if (!toolRunningStatusChecker.isRunning(toolInstance)) {
            Logger.info { "Cannot fetch loaded plugins because ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} is not running." }
            return LoadedPlugins.Unknown
        }

        val ideAddress = intellijAddressParser.fromDefaultVmoptions(toolInstance) ?: return LoadedPlugins.Unknown
        val response = httpUtilsConnector.connect("tbe-loaded-plugins", "", ideAddress)

        if (response == null) {
            Logger.info { "Cannot connect to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}." }
            return LoadedPlugins.Unknown
        } else if (response.code != 200 || response.body == null) {
            // The body is closed here because this path returns before the use block below that
            // would otherwise close it.
            response.body?.close()
            Logger.warn("IDE ${toolInstance.channel.installationDirectory} has returned an invalid response. Response code=${response.code}")
            return LoadedPlugins.Unknown
        }

        // use closes the source after reading; a null string falls back to Unknown.
        val bodyString = response.body?.source()?.use {
            httpUtilsConnector.readResponseString(it)
        } ?: return LoadedPlugins.Unknown

        // Decoding errors are not caught here and reach the caller.
        val loadedPluginsData = httpUtilsConnector.json.decodeFromString(LoadedPluginsData.serializer(), bodyString)
        // associate keeps the last entry per pluginId, so two entries with the same id yield one
        // map entry.
        return LoadedPlugins.Known(
            loadedPlugins = loadedPluginsData.loadedPlugins.associate { plugin ->
                plugin.pluginId to LoadedPluginInfo(
                    pluginVersion = plugin.pluginVersion,
                    vendor = plugin.vendor,
                    origin = Origin.fromString(plugin.origin),
                    channel = plugin.channel
                )
            },
            apiVersion = loadedPluginsData.apiVersion,
        )
    }

    /**
     * apiVersion becomes 1 when the reply omits it.
     */
    @Serializable
    data class LoadedPluginsData(val loadedPlugins: List<LoadedPlugin>, val apiVersion: Long = 1)

    /**
     * vendor, origin and channel may be absent; origin stays a raw string until Origin.fromString
     * maps it.
     */
    @Serializable
    data class LoadedPlugin(
        val pluginId: PluginId,
        val pluginVersion: BuildNumber,
        val vendor: String? = null,
        val origin: String? = null,
        val channel: String? = null
    )

}
