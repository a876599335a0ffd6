/*
 * Works out which enterprise-required plugins a tool instance still needs, downloads them in one
 * batch, then installs them one after another. Both download entry points filter the autoInstalled
 * list using the tool's stored enterprise install records, the plugin folders on disk and the
 * detected channel subscription, then pass what is left to the batch loader. installPlugins takes
 * those download results and the same options object and folds them through the installer, so the
 * download must come first and every result's id must appear in autoInstalled.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import okio.FileSystem

import org.tinylog.kotlin.Logger

class EnterpriseRequiredPluginsManager(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val intellijPluginVersionDetector: IntellijPluginVersionDetector,
    private val enterprisePluginsBatchLoader: EnterprisePluginsBatchLoader,
    private val enterprisePluginInstaller: EnterprisePluginInstaller,
    private val enterprisePluginChannelDetector: EnterprisePluginChannelDetector,
) {

    suspend fun downloadPlugins(
        toolInstance: ToolInstance,
        enterpriseRequiredPlugins: EnabledPluginOptionsV2,
        installedPlugins: LoadedPlugins
    ): List<EnterprisePluginsBatchLoader.Result> {
        // Returning early skips the log line and the channel lookups when nothing is required.
        if (enterpriseRequiredPlugins.autoInstalled.isEmpty()) {
            return emptyList()
        }

        Logger.info("Downloading TBE plugins to install for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}")
        // Channel substitution runs only on plugins that passed the filter, so plugins already up
        // to date never trigger a channel lookup.
        val pluginsToInstall = enterpriseRequiredPlugins.autoInstalled.filter {
            shouldInstallPlugin(toolInstance, it, installedPlugins)
        }.map {
            substituteChannelForExistingSubscriptions(it, toolInstance)
        }

        if (pluginsToInstall.isEmpty()) {
            return emptyList()
        }

        return enterprisePluginsBatchLoader.downloadPlugins(
            toolInstance,
            pluginsToInstall,
            installedPlugins
        )
    }

    suspend fun downloadForcedPluginsIfNeeded(
        toolInstance: ToolInstance,
        enterpriseRequiredPlugins: EnabledPluginOptionsV2,
        installedPlugins: LoadedPlugins
    ): List<EnterprisePluginsBatchLoader.Result> {
        // Only forced plugins are considered here, and for them only absence is checked, never the
        // version.
        val forcedRequiredPlugins = enterpriseRequiredPlugins.autoInstalled.filter { it.enterpriseSetting.forced }
        if (forcedRequiredPlugins.isEmpty()) {
            return emptyList()
        }

        val pluginsToInstall = forcedRequiredPlugins.filter {
            shouldReinstallForcedPlugin(toolInstance, it)
        }
        if (pluginsToInstall.isEmpty()) {
            return emptyList()
        }

        return enterprisePluginsBatchLoader.downloadPlugins(toolInstance, pluginsToInstall, installedPlugins)
    }

    suspend fun installPlugins(
        toolInstance: ToolInstance,
        downloadedPlugins: List<EnterprisePluginsBatchLoader.Result>,
        enterpriseRequiredPlugins: EnabledPluginOptionsV2
    ): ToolInstance {
        // The fold passes each installer's returned ToolInstance on to the next install; a null
        // result keeps the previous accumulator, so one failed install does not discard earlier
        // ones.
        return downloadedPlugins.fold(toolInstance) { toolInstanceAcc, downloadedPlugin ->
            val pluginData =
                enterpriseRequiredPlugins.autoInstalled.first { it.enterpriseSetting.value == downloadedPlugin.pluginId.id }
            enterprisePluginInstaller.installPlugin(
                toolInstanceAcc,
                downloadedPlugin.pluginId,
                downloadedPlugin.url,
                pluginData.version,
                pluginData.channel,
                pluginData.source,
                pluginData.enterpriseSetting.forced,
                downloadedPlugin.downloadResult
            ) ?: toolInstanceAcc
        }
    }

    /**
     * Forced plugins, plugins with no detected channel and plugins whose server-defined channel
     * differs keep their settings. Otherwise the pinned version is dropped; if the user selected a
     * different channel, that channel replaces the required one and the source is cleared.
     */
    private suspend fun substituteChannelForExistingSubscriptions(
        plugin: PluginInstallDataV2,
        toolInstance: ToolInstance
    ): PluginInstallDataV2 {
        if (plugin.enterpriseSetting.forced) {
            return plugin
        }

        val detectedChannel = enterprisePluginChannelDetector.detectPluginChannel(
            toolInstance,
            PluginId(plugin.enterpriseSetting.value)
        ) ?: return plugin

        //If the server defines a channel other than the plugin's one, keep the plugin as is
        if (detectedChannel.serverDefinedChannel != null && detectedChannel.serverDefinedChannel != plugin.channel) {
            return plugin
        }

        if (detectedChannel.selectedChannel == plugin.channel) {
            //Keep the subscribed channel and drop the version pinned in TBE
            return plugin.copy(version = null)
        }

        return plugin.copy(version = null, channel = detectedChannel.selectedChannel, source = null)
    }

    private suspend fun shouldInstallPlugin(
        toolInstance: ToolInstance,
        plugin: PluginInstallDataV2,
        installedPlugins: LoadedPlugins
    ): Boolean {
        // Any missing enterprise record for this plugin means it was never installed by enterprise
        // policy, so it is installed.
        val enterprise = toolInstance.channel.enterprise ?: return true
        val enterpriseInstalledPlugins = enterprise.enterpriseInstalledPlugins ?: return true
        val installedPlugin =
            enterpriseInstalledPlugins.firstOrNull { it.pluginId.id == plugin.enterpriseSetting.value }
                ?: return true

        // An unpinned requirement is always installed again.
        if(plugin.version == null) {
            return true
        }

        val existingChannel =
            enterprisePluginChannelDetector.detectPluginChannel(
                toolInstance,
                PluginId(plugin.enterpriseSetting.value)
            )
        if (existingChannel != null) {
            //There is a subscription for the plugin, install it with the version from TBE
            return true
        }

        // A record without a folder name gives no way to check the disk, so installation is
        // skipped.
        val pluginName = installedPlugin.unpackedPluginFolderName ?: return false

        //Plugin was installed by TB but for some reason it doesn't exist in the filesystem,
        // let's install it to avoid broken state
        if (!isPluginExistedInTheFilesystem(toolInstance, pluginName)) {
            return true
        }

        // The version is taken from the stored record, then from the loaded plugins, then from the
        // files on disk. For example, stored 1.2 against required 1.3 returns true, and stored 1.3
        // returns false.
        val installedVersion = installedPlugin.version
        if (installedVersion != null) {
            //Compare the installed version with the new version to install
            return installedVersion != plugin.version
        }

        val loaded =
            installedPlugins.mapOrDefault(null) { it[PluginId(plugin.enterpriseSetting.value)] }
        if (loaded != null) {
            //Compare the installed version with the new version to install
            return loaded.pluginVersion != plugin.version
        }

        // If no version can be read from disk, the null never equals the pinned version, so the
        // plugin is installed.
        val detectedVersion =
            getInstalledPluginVersion(toolInstance, pluginName)
        //Compare the installed version with the new version to install
        return detectedVersion != plugin.version
    }

    private suspend fun shouldReinstallForcedPlugin(
        toolInstance: ToolInstance,
        plugin: PluginInstallDataV2
    ): Boolean {
        // Non-forced plugins are left to shouldInstallPlugin.
        if (!plugin.enterpriseSetting.forced) {
            return false
        }

        val enterprise = toolInstance.channel.enterprise ?: return true
        val enterpriseInstalledPlugins = enterprise.enterpriseInstalledPlugins ?: return true
        val installedPlugin =
            enterpriseInstalledPlugins.firstOrNull { it.pluginId.id == plugin.enterpriseSetting.value }
                ?: return true

        // A forced plugin is reinstalled only when its folder has gone or is nearly empty; a
        // version mismatch alone does not count.
        val pluginName = installedPlugin.unpackedPluginFolderName ?: return false
        //Plugin was installed by TB but for some reason it doesn't exist in the filesystem,
        // let's install it to avoid broken state
        return !isPluginExistedInTheFilesystem(toolInstance, pluginName)
    }

    private suspend fun isPluginExistedInTheFilesystem(
        toolInstance: ToolInstance,
        pluginFolderName: String
    ): Boolean {
        // An unresolved plugins directory counts as missing, so callers reinstall.
        val pluginsDirectoryPath =
            intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return false
        val pluginPath = pluginsDirectoryPath.resolve(pluginFolderName)
        // listRecursively yields every descendant but not the folder itself, so a folder holding a
        // single entry, such as just a lib directory, counts as missing.
        return fileSystem.exists(pluginPath) && fileSystem.listRecursively(pluginPath).count() > 1
    }

    private suspend fun getInstalledPluginVersion(
        toolInstance: ToolInstance,
        pluginFolderName: String
    ): BuildNumber? {
        val pluginsDirectoryPath =
            intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return null
        val pluginPath = pluginsDirectoryPath.resolve(pluginFolderName)
        return intellijPluginVersionDetector.detectPluginVersion(pluginPath)
    }
}
