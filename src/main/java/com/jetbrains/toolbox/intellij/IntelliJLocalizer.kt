/*
 * Keeps IntelliJ-based tool installs localized to the UI language chosen in settings. configure
 * acts only on tools that have an IntelliJ channel extension and whose build appears in the
 * available-tools catalog. For those tools it removes any earlier localization plugin, writes the
 * locale into the early-access registry, downloads the plugin listed for the language, and moves
 * the extracted jar into the plugins directory. The jar name is recorded on the channel extension,
 * and onRefresh compares that name with the catalog to decide whether to call configure again.
 * reapplyLocalizationAutomatically watches for language changes and asks the tool manager to
 * refresh every tool that has an IntelliJ extension.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.interop.extractZip
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

internal class IntelliJLocalizer(
    private val settingsManager: SettingsManager,
    private val availableTools: StateFlow<AvailableTools>,
    private val downloadManager: DownloadManager,
    private val shellEnvironment: ShellEnvironment,
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val fileUtils: FileUtils,
) : UniversalToolConfigurator(), ToolRefreshHandler {

    override val displayName: StateFlow<LocalizableString> = SingleStateFlow<LocalizableString>(trl("Localizing…"))

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        // Tools without an IntelliJ channel extension, or whose build is missing from the catalog,
        // are returned unchanged, so nothing is downloaded or deleted for them.
        if (toolInstance.channel.intellij == null) return toolInstance
        if (getIntelliJProperties(toolInstance) == null) return toolInstance
        val channel = applyLocalization(toolInstance)
        return toolInstance.copy(channel = channel)
    }

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        if (toolInstance.channel.intellij == null) return toolInstance
        if (getIntelliJProperties(toolInstance) == null) return toolInstance

        val language = settingsManager.settings.value.ui.language
        // The tool is reconfigured only when the recorded state disagrees with the catalog. If a
        // plugin file is recorded and a plugin is still listed for the current language, nothing
        // happens. If none is recorded and none is listed, nothing happens either.
        val isLocalizationPluginAvailable = localizationPluginInfo(toolInstance, language) != null
        if (toolInstance.channel.intellij?.localizationPluginFileName != null && isLocalizationPluginAvailable) return toolInstance
        if (toolInstance.channel.intellij?.localizationPluginFileName == null && !isLocalizationPluginAvailable) return toolInstance

        return configure(toolInstance)
    }

    suspend fun reapplyLocalizationAutomatically(toolManager: ToolManager) {
        // Settings is a StateFlow, so this collection never completes. drop(1) skips the value
        // replayed at subscription, so only later changes count. distinctUntilChanged ignores
        // setting updates that keep the same language. collectLatest cancels a refresh loop that
        // is still running when the language changes again.
        settingsManager.settings
            .drop(1)
            .map { it.ui.language }
            .distinctUntilChanged()
            .collectLatest { _ ->
                toolManager.model.value
                    .filterValues { state -> state.toToolInstanceOrNull()?.tool?.intellijExtension != null }
                    .keys.forEach { channelId -> toolManager.refresh(channelId) }
            }
    }

    private suspend fun applyLocalization(toolInstance: ToolInstance): Channel {
        val channel = toolInstance.channel
        val language = settingsManager.settings.value.ui.language
        // Without a plugins directory the channel comes back untouched, and the old plugin name
        // stays recorded.
        val pluginsPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance)
            ?: return channel
        // The old plugin is removed before downloading, so a failed download leaves no stale
        // localization behind. Any early return after this point carries the cleared name.
        val updatedChannel = removeLocalizationPlugin(channel, pluginsPath)
        // The locale is written even when the catalog lists no plugin for the language.
        setLocaleToEarlyAccessRegistry(toolInstance, language)
        val plugin = localizationPluginInfo(toolInstance, language)
            ?: return updatedChannel
        // The download runs inside a download-manager session. The progress object is closed by
        // use once the download returns, and a null path ends the method.
        val pluginZip = withContext(downloadManager.createSession()) {
            ActionProgress(-1, notr("")).use {
                downloadPlugin(plugin.url, it)
            }
        } ?: return updatedChannel
        return installLocalizationPlugin(updatedChannel, pluginZip, pluginsPath)

    }

    private fun installLocalizationPlugin(
        channel: Channel,
        pluginZip: Path,
        pluginsPath: Path
    ): Channel {
        // The zip is deleted in the first finally whether or not extraction succeeded.
        val tempDir = fileUtils.createTempDirectory("toolbox-l10n")
        val localizationPlugin = try {
            // localizationPlugin is null if extraction throws or if the expected directory and jar
            // are not found.
            extractZip(shellEnvironment, fileSystem, pluginZip, tempDir)
            // The archive holds a single plugin directory with its jar under lib/
            fileSystem.listOrNull(tempDir)?.firstOrNull()
                ?.let { fileSystem.listOrNull(it / "lib")?.firstOrNull { file -> file.name.endsWith("jar") } }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to extract localization from $pluginZip")
            null
        } finally {
            try {
                fileSystem.delete(pluginZip)
            } catch (e: Exception) {
                Logger.warn(e, "Cannot delete localization plugin zip at $pluginZip")
            }
        }

        // With nothing to install, only the temp directory is cleaned up, and the channel is
        // returned as passed in.
        if (localizationPlugin == null) {
            try {
                fileSystem.deleteRecursively(tempDir)
            } catch (e: Exception) {
                Logger.warn(e, "Cannot delete localization plugin temp directory at $tempDir")
            }
            return channel
        }

        try {
            fileSystem.createDirectories(pluginsPath)
            // The jar keeps its own file name. Recording that name on the extension lets
            // removeLocalizationPlugin delete it on the next run.
            fileSystem.safeAtomicMove(localizationPlugin, pluginsPath / localizationPlugin.name)
            Logger.info("Localization plugin has been installed in ${pluginsPath / localizationPlugin.name}")
            return channel.copy(
                extensions = channel.extensions.map { channelExtension ->
                    if (channelExtension is IntelliJChannelExtension) channelExtension.copy(localizationPluginFileName = localizationPlugin.name)
                    else channelExtension
                }
            )
        } catch (t: Exception) {
            // A failed install returns the channel without a recorded name, so a later onRefresh
            // sees the disagreement and retries.
            Logger.warn(t, "Failed to install localization plugin in ${pluginsPath / localizationPlugin.name}.")
            return channel
        } finally {
            try {
                fileSystem.deleteRecursively(tempDir)
            } catch (e: Exception) {
                Logger.warn(e, "Cannot delete localization plugin temp directory at $tempDir")
            }
        }
    }

    private fun removeLocalizationPlugin(
        channel: Channel,
        pluginsPath: Path
    ): Channel {
        // With no recorded name there is nothing to delete, so the channel is returned as is.
        val localizationFileName = channel.intellij?.localizationPluginFileName ?: return channel
        Logger.info("Removing previous localization plugin $localizationFileName")
        val file = pluginsPath / localizationFileName
        try {
            fileSystem.delete(file)
        } catch (e: Exception) {
            Logger.warn(e, "Cannot delete localization plugin at $file")
        }
        // The name is cleared even when the delete failed, because that failure is only logged.
        return channel.copy(
            extensions = channel.extensions.map {
                if (it is IntelliJChannelExtension) it.copy(localizationPluginFileName = null) else it
            }
        )
    }

    private suspend fun downloadPlugin(pluginUrl: String, progress: ActionProgress): Path? {
        // A random UUID name keeps downloads from colliding in the shared download directory.
        val tempPluginFile = downloadManager.downloadDirectory / "${UUID.randomUUID()}.zip"
        Logger.info("Downloading localization plugin from $pluginUrl")
        val result = downloadManager.fileDownloader.getFile(pluginUrl, tempPluginFile, -1L, progress)
        // The partial file is deleted on failure, and null tells applyLocalization to stop.
        if (!result.isSuccessful) {
            Logger.warn("Downloading localization plugin from $pluginUrl has failed. $result")
            fileSystem.delete(tempPluginFile)
            return null
        }
        return tempPluginFile
    }

    private suspend fun setLocaleToEarlyAccessRegistry(
        toolInstance: ToolInstance,
        language: UILanguage
    ) {
        val configDirectory = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(toolInstance)
            ?: return
        @Suppress("TooGenericExceptionCaught")
        try {
            Logger.info(
                "Setting locale to early-access-registry.txt of ${
                    toolInstance.channel.displayNameWithVersion(
                        toolInstance.tool
                    )
                }"
            )
            // Stores the locale as a BCP 47 tag under i18n.locale. For example, Locale.GERMANY is
            // written as "de-DE".
            updateIntelliJEarlyAccessRegistry(
                fileSystem, configDirectory,
            ) { registry -> registry.put("i18n.locale", language.locale.toLanguageTag()) }
        } catch (e: IOException) {
            Logger.warn(e, "Failed to set locale to early-access-registry.txt of ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
        }
    }

    /**
     * Searches the builds of every version of this tool for the one whose id equals the installed
     * build number. The result is null if the tool, the build or its properties are missing.
     */
    private fun getIntelliJProperties(toolInstance: ToolInstance) =
        availableTools.value.tools[toolInstance.tool.toolId]
            ?.versions
            ?.flatMap { it.builds }
            ?.find { it.id == toolInstance.tool.buildNumber }
            ?.intelliJProperties

    /**
     * The plugin map is keyed by language tag. A locale whose tag is "ja" picks the "ja" entry,
     * and a missing key yields null, meaning no plugin is offered.
     */
    private fun localizationPluginInfo(toolInstance: ToolInstance, language: UILanguage) =
        getIntelliJProperties(toolInstance)?.localizationPlugins?.get(language.locale.toLanguageTag())
}
