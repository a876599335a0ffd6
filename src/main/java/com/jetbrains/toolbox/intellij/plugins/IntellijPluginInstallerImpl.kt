/*
 * Installs an already unpacked plugin download into the plugins directory of an IntelliJ-based
 * tool instance. installPlugin checks its inputs, asks getPluginFolder for the single folder
 * inside the download, and gets the plugins root from IntellijDirectoriesPathResolver. On the IO
 * dispatcher it removes the old copy at the target and any folder that enterprise settings record
 * for the same plugin, then moves the new folder in. Each failure is logged or ends quietly,
 * giving null instead of InstallSuccess.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class IntellijPluginInstallerImpl(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) : ToolPluginInstaller {

    @Suppress("BlockingMethodInNonBlockingContext")
    override suspend fun installPlugin(toolInstance: ToolInstance, pluginId: PluginId, downloadedPluginPath: Path?): InstallSuccess? {
        when {
            // Either nothing was downloaded or the tool has no IntelliJ extension, so there is
            // nothing to install into.
            downloadedPluginPath == null -> return null
            toolInstance.tool.intellijExtension == null -> return null

            else -> {
                Logger.info("Begin plugin $pluginId installation located at $downloadedPluginPath for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

                // The download's single top-level folder keeps its name, so unpacked/foo/ installs
                // as <plugins root>/foo.
                val foundPluginFolder = getPluginFolder(downloadedPluginPath) ?: return null

                val rootPluginsFolder = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: run {
                    Logger.warn("Can't locate plugins directory for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
                    return null
                }

                // Target folder is <plugins root>/<plugin_folder_name>
                val targetFolder = rootPluginsFolder.resolve(foundPluginFolder.name)

                return withContext(Dispatchers.IO) {
                    // Enterprise settings may name another folder the plugin was unpacked into;
                    // that folder is removed as well.

                    try {
                        // Removing the old copy first leaves an empty destination for the move.
                        fileSystem.deleteRecursively(targetFolder)
                        val foundPluginInfo = toolInstance.channel
                            .enterprise
                            ?.enterpriseInstalledPlugins
                            ?.firstOrNull { it.pluginId == pluginId }

                        val currentTargetFolder = foundPluginInfo?.unpackedPluginFolderName?.let {
                            rootPluginsFolder.resolve(it)
                        }

                        // Skipped when both paths match, since the target was just deleted;
                        // otherwise a copy unpacked under a different folder name would stay
                        // beside the new one.
                        if (currentTargetFolder != null && currentTargetFolder != targetFolder) {
                            fileSystem.deleteRecursively(currentTargetFolder)
                        }

                        // targetFolder is a child of the plugins root, so its parent is never
                        // null; this creates the root if it is missing.
                        fileSystem.createDirectories(targetFolder.parent!!)
                        fileSystem.safeAtomicMove(foundPluginFolder, targetFolder)
                    } catch (t: Exception) {
                        Logger.warn(t, "Failed to install plugin $foundPluginFolder located at $downloadedPluginPath ($t)")
                        // Only Exception is caught here; returning from the lambda makes
                        // installPlugin return null.
                        return@withContext null
                    }

                    Logger.info("Finished plugin $pluginId installation into $targetFolder for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
                    InstallSuccess(targetFolder)
                }
            }
        }
    }

    private fun getPluginFolder(downloadedPluginFileUnpacked: Path): Path? {
        // A path that can't be listed counts as empty and ends in the warning below.
        val pluginFiles = fileSystem.listOrNull(downloadedPluginFileUnpacked) ?: emptyList<Path>()

        val singleFile = pluginFiles.singleOrNull()
        // Needs exactly one entry that is a directory; zero entries, several entries or one plain
        // file all give null.
        if (singleFile?.let { fileSystem.metadataOrNull(it) }?.isDirectory == true) {
            return singleFile
        }

        Logger.warn("Unpacked plugin contains incorrect number of files: $pluginFiles")
        return null
    }
}
