/*
 * Makes sure an IDE instance has a given plugin at or above a minimum version, and that it is
 * enabled. installJetBrainsAcademyPlugin first checks the plugins directory on disk and reads the
 * installed version. Only when the plugin is missing, unreadable or too old does it fetch the
 * latest compatible build from the plugin's channel and pass the downloaded file to the tool
 * installer. Both paths end in the same enabling step, which rewrites the tool's disabled-plugin
 * list without this plugin's id. Failures caught by these checks, or by the disabled-list manager,
 * come back as a false result.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import org.tinylog.kotlin.Logger

class JetBrainsAcademyPluginInstaller(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val toolDisabledPluginsManager: ToolDisabledPluginsManager,
    private val intellijPluginVersionDetector: IntellijPluginVersionDetector,
    private val toolPluginInstaller: ToolPluginInstaller,
    private val marketplacePluginLoader: MarketplacePluginLoader
) {

    /**
     * Installs the plugin into [ToolInstance] from Marketplace if it is missing or outdated,
     * then makes sure it is enabled.
     */
    suspend fun installJetBrainsAcademyPlugin(toolInstance: ToolInstance, pluginInfo: PluginInfo): Boolean {
        // False here covers several cases: an unresolvable plugins directory, a missing plugin
        // folder, an unreadable version or a version below the minimum. Each of them leads to a
        // fresh marketplace install.
        val isPluginAlreadyInstalled = isJetBrainsPluginAlreadyInstalled(toolInstance, pluginInfo)
        if (isPluginAlreadyInstalled) {
            Logger.info("Plugin `${pluginInfo.pluginId}` is already installed")
            return enableJetBrainsAcademyPluginIfNeeded(toolInstance, pluginInfo)
        }

        Logger.info("Plugin `${pluginInfo.pluginId}` is not installed yet. Try installing it")
        val success = installPluginFromMarketplace(toolInstance, pluginInfo)
        // If the install fails, the enabling step is skipped, so a failed download never touches
        // the disabled-plugin list.
        if (!success) {
            return false
        }
        return enableJetBrainsAcademyPluginIfNeeded(toolInstance, pluginInfo)
    }

    private suspend fun isJetBrainsPluginAlreadyInstalled(
        toolInstance: ToolInstance,
        pluginInfo: PluginInfo
    ): Boolean {
        Logger.info("Looking for `${pluginInfo.pluginId}` plugin in ${toolInstance.getToolIdWithVersion()}")
        // When the plugins directory can't be resolved, the plugin counts as not installed rather
        // than as an error.
        val pluginDirectoryPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return false
        val pluginPath = pluginDirectoryPath / pluginInfo.pluginDir
        val pluginExists = fileSystem.exists(pluginPath)
        if (!pluginExists) {
            Logger.info("`${pluginInfo.pluginId}` plugin is not found in ${toolInstance.getToolIdWithVersion()}")
            return false
        }

        val currentPluginVersion = intellijPluginVersionDetector.detectPluginVersion(pluginPath)
        if (currentPluginVersion == null) {
            Logger.warn("Can't retrieve version for `${pluginInfo.pluginId}` plugin")
            return false
        }
        Logger.info(
            "`${pluginInfo.pluginId}` plugin version is `$currentPluginVersion`"
        )
        // The check is strict, so a version equal to minRequiredVersion counts as installed and up
        // to date.
        if (currentPluginVersion < pluginInfo.minRequiredVersion) {
            Logger.info(
                "`${pluginInfo.pluginId}` plugin should have at least `${pluginInfo.minRequiredVersion}`"
            )
            return false
        }
        return true
    }

    private suspend fun installPluginFromMarketplace(
        toolInstance: ToolInstance,
        pluginInfo: PluginInfo
    ): Boolean {
        Logger.info("Try installing `${pluginInfo.pluginId}` plugin into ${toolInstance.getToolIdWithVersion()}")
        // Only a Success result carries a path to install. Any other download result is logged and
        // reported as failure.
        when (val pluginLoadResult = marketplacePluginLoader.loadLatestCompatiblePlugin(
            toolInstance,
            pluginInfo.pluginId,
            pluginInfo.channel
        )
        ) {
            is PluginDownloadResult.Success -> {
                val form = toolPluginInstaller.installPlugin(toolInstance, pluginInfo.pluginId, pluginLoadResult.path)
                // A null result from the installer is taken as a failed install.
                return form != null
            }
            else -> {
                Logger.warn("Plugin `${pluginInfo.pluginId}` wasn't download successfully.")
                return false
            }
        }
    }

    /**
     * Enables plugin if it disabled
     */
    private suspend fun enableJetBrainsAcademyPluginIfNeeded(toolInstance: ToolInstance, pluginInfo: PluginInfo): Boolean {
        // A failure to read the list makes the whole call return false, even when the plugin files
        // are already in place.
        val disabledPluginIds = try {
            toolDisabledPluginsManager.getDisabledPluginsIds(toolInstance)
        } catch (e: Throwable) {
            Logger.error(e, "Failed to get disabled plugin ids")
            return false
        }
        if (pluginInfo.pluginId !in disabledPluginIds) {
            Logger.info("Plugin `${pluginInfo.pluginId}` is enabled")
            return true
        }

        Logger.info("Plugin `${pluginInfo.pluginId}` is disabled. Try enabling it")
        // The filter drops every occurrence of the id, so duplicates in the list are removed as
        // well. The other disabled ids keep their order.
        val newDisabledPluginIdsList = disabledPluginIds.filter {
            it != pluginInfo.pluginId
        }
        try {
            // When this plugin was the only disabled id, the stored list is removed instead of
            // being saved as an empty list.
            if (newDisabledPluginIdsList.isEmpty()) {
                toolDisabledPluginsManager.removeDisabledPluginsIds(toolInstance)
            } else {
                toolDisabledPluginsManager.saveDisabledPluginsIds(toolInstance, newDisabledPluginIdsList)
            }
        } catch (e: Throwable) {
            Logger.error(e, "Failed to save new disabled plugin ids")
            return false
        }

        return try {
            Logger.info("Plugin `${pluginInfo.pluginId}` was enabled successfully")
            true
        } catch (e: Throwable) {
            Logger.error(e, "Failed to save new disabled plugin ids")
            false
        }
    }

    /**
     * Used only in log messages. For example, a toolId of "X" with build number "1.2" gives "X
     * (1.2)".
     */
    private fun ToolInstance.getToolIdWithVersion(): String {
        return "${tool.toolId} (${tool.buildNumber})"
    }

}
