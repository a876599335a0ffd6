/*
 * Prepares an IntelliJ-based tool's new install so it can pick up settings from the tool it
 * replaces. The importer runs as a `ToolInstaller` step: it copies the previous vmoptions into the
 * new config directory, copies the old plugins directory, then may drop a `migrate.config` marker
 * into a new config directory. The path resolver and `VmOptionsManager` supply locations and
 * read/write options. Every step skips itself when a path is unknown, unchanged or already
 * present. The tool passed in is always returned unchanged.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.getExpanded
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptions
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import java.io.IOException
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Stateless apart from its three collaborators, so one instance can serve any number of installs.
 */
class IntelliJToolConfigImporter(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val vmOptionsManager: VmOptionsManager,
) : ToolInstaller {

    override suspend fun install(
        installedTool: InstalledTool,
        channelState: ChannelState.Installing,
    ): InstalledTool {
        // Tools without an IntelliJ extension, or with an overridden config directory, pass
        // through with no files touched.
        if (installedTool.intellijExtension == null) return installedTool

        // nothing to import if the config dir is already overridden
        if (channelState.channel.intellij?.configDirectoriesOverride != null) {
            return installedTool
        }
        val defaultConfigDirs = installedTool
            .intellijExtension
            ?.defaultConfigDirectories ?: return installedTool

        // A default config path that cannot be expanded also ends the import before any copying.
        val newConfigDir = defaultConfigDirs.config.getExpanded() ?: return installedTool
        // Existence is captured before the vmoptions copy below writes into this directory. The
        // marker decision therefore reflects the state before this install.
        val newConfigDirExists = fileSystem.exists(newConfigDir)
        // When the channel's current tool is not an `InstalledTool`, for example a first install,
        // there is no old tool. The vmoptions copy is skipped and the old plugins path stays null,
        // so no plugins are copied.
        val oldTool = channelState.tool as? InstalledTool
        oldTool?.let {
            copyVmOptionsFile(
                oldTool = it,
                newConfigDirectory = newConfigDir,
                channel = channelState.channel,
            )
        }
        val oldPluginsDir =
            (oldTool
                ?.let {
                    intellijDirectoriesPathResolver
                        .resolvePluginsDirectoryPath(
                            toolInstance = ToolInstance(
                                channelState.channel,
                                it
                            )
                        )
                })

        val newPluginsDir = intellijDirectoriesPathResolver
            .resolvePluginsDirectoryPath(toolInstance = ToolInstance(channelState.channel, installedTool))

        // Plugins are copied before the config-directory check. They are copied even when the old
        // tool used a custom config directory and no marker is written.
        copyPluginsIfNecessary(
            oldPluginsDirectory = oldPluginsDir,
            newPluginsDirectory = newPluginsDir,
            channelState = channelState,
            installedTool = installedTool,
        )

        if (oldTool != null) {
            val defaultOldConfigDir = oldTool.intellijExtension?.defaultConfigDirectories?.config?.getExpanded()
            val oldConfigDir = intellijDirectoriesPathResolver
                .resolveConfigurationDirectoryPath(toolInstance = ToolInstance(channelState.channel, oldTool))

            // request config migration only if the previous tool used its default config dir
            if (oldConfigDir != defaultOldConfigDir) {
                return installedTool
            }
        }

        // The marker is written only into a directory that did not exist before this install, so
        // existing settings are never flagged for merging.
        if (!newConfigDirExists) {
            val migrateConfigFile = newConfigDir / "migrate.config"
            Logger.info("Creating '${migrateConfigFile}' for ${channelState.channel.displayNameWithVersion(installedTool)}")
            fileSystem.createDirectories(newConfigDir)
            // Directories are created first because the sink needs an existing parent; the
            // buffered sink is closed by `use`.
            fileSystem.sink(migrateConfigFile).buffer().use {
                it.writeUtf8("merge-configs")
            }
            Logger.info("Created '${migrateConfigFile}' for ${channelState.channel.displayNameWithVersion(installedTool)}")
        } else {
            Logger.debug("Not creating 'migrate.config' in '$newConfigDir' since the directory already exists")
        }
        return installedTool
    }

    /**
     * Guards run in order and the first one that matches logs and returns. Copying happens only
     * when both paths are known and distinct and the target does not exist yet, so an existing
     * plugins directory is never overwritten.
     */
    private fun copyPluginsIfNecessary(
        oldPluginsDirectory: Path?,
        newPluginsDirectory: Path?,
        channelState: ChannelState.Installing,
        installedTool: InstalledTool,
    ) {
        // Names are built up front solely for the log messages in every branch.
        val oldDisplayName =
            channelState.channel.displayNameWithVersion(channelState.tool)
        val newDisplayName = channelState.channel.displayNameWithVersion(installedTool)
        if (oldPluginsDirectory == null) {
            Logger.debug("Couldn't determine plugins directory for $oldDisplayName, won't copy plugins")
            return
        }
        if (newPluginsDirectory == null) {
            Logger.debug("Couldn't determine plugins directory for $newDisplayName, won't copy plugins")
            return
        }
        if (oldPluginsDirectory == newPluginsDirectory) {
            Logger.debug("Plugins directory for $oldDisplayName and $newDisplayName is the same '$oldPluginsDirectory', won't copy plugins")
            return
        }
        if (fileSystem.exists(newPluginsDirectory)) {
            Logger.debug("Plugins directory '$newPluginsDirectory' for $newDisplayName already exists, won't copy plugins")
            return
        }
        Logger.info("Copying plugins from '$oldPluginsDirectory' for $oldDisplayName to '$newPluginsDirectory' for $newDisplayName")
        // Copy failures are logged and swallowed so a failed plugin copy does not abort the
        // install. I/O errors log only their message, while other exceptions log a stack trace.
        try {
            fileSystem.copyRecursively(sourcePath = oldPluginsDirectory, targetPath = newPluginsDirectory)
            Logger.info("Copied plugins from '$oldPluginsDirectory' for $oldDisplayName to '$newPluginsDirectory' for $newDisplayName")
        } catch (e: IOException) {
            Logger.warn("Couldn't copy plugins from '$oldPluginsDirectory' for $oldDisplayName to '$newPluginsDirectory' for $newDisplayName: ${e.message}")
        } catch (e: Exception) {
            Logger.error(e, "Couldn't copy plugins from '$oldPluginsDirectory' for $oldDisplayName to '$newPluginsDirectory' for $newDisplayName")
        }
    }

    internal suspend fun copyVmOptionsFile(
        oldTool: InstalledTool,
        newConfigDirectory: Path,
        channel: Channel,
    ) {
        val intellij = channel.intellij
        // A channel without IntelliJ settings is treated as using the default vmoptions location.
        if (intellij != null && !intellij.defaultVmOptionsLocation) {
            Logger.debug("There is no need to copy vmoptions as it is located in a custom location")
            return
        }
        val toolInstance = ToolInstance(channel, oldTool)
        val oldVmOptionsPath = toolInstance.vmoptionsPath
        if (oldVmOptionsPath == null) {
            Logger.warn("Unable to get vmoptions file path for previous version of tool $toolInstance")
            return
        }
        // The file keeps its old name but moves into the new config directory. For example,
        // `/cfg/old/idea64.vmoptions` becomes `newConfigDirectory/idea64.vmoptions`.
        val newVmOptionsPath = newConfigDirectory.resolve(oldVmOptionsPath.name)

        try {
            // Identical paths mean both versions share one file, so copying would be a no-op.
            if (oldVmOptionsPath == newVmOptionsPath) {
                Logger.debug("vmoptions path has not changed for the tool '${channel.installationDirectory}': $oldVmOptionsPath")
                return
            }
            if (fileSystem.exists(newVmOptionsPath)) {
                Logger.info(
                    "Tool '${channel.installationDirectory}' will use existing '$newVmOptionsPath', " +
                            "no vmoptions will be copied from the previous version"
                )
                return
            }
            // Options are read through a provider and written through `edit` rather than copied
            // byte for byte.
            val provider = vmOptionsManager.createProvider(oldVmOptionsPath)
            vmOptionsManager.edit(newVmOptionsPath) {
                applyVmOptions(provider.options)
            }
            Logger.info("Copied '$oldVmOptionsPath' to '$newVmOptionsPath' for tool '${channel.installationDirectory}'")
        } catch (e: IOException) {
            Logger.error("Unable to copy '$oldVmOptionsPath' to '$newVmOptionsPath'. ${e::class.simpleName}: ${e.message}")
        }
    }
}
