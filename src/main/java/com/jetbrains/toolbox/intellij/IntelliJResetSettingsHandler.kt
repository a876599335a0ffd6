/*
 * Resets an IntelliJ-based tool instance's settings and returns the reconfigured instance.
 * Instances whose channel has no IntelliJ data come back unchanged. Otherwise the plugins
 * directory is deleted first. The .vmoptions file is then wiped, keeping only the IDE directory
 * path properties. Finally every IntelliJ channel extension is replaced with a default one, and
 * the configurator reconfigures the result. Plugin removal runs before the vmoptions check, so
 * plugins are deleted even when the instance has no vmoptions path.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptions
import com.jetbrains.toolbox.intellij.vmoptions.ideaDirectoryPathProperties
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import org.tinylog.kotlin.Logger

class IntelliJResetSettingsHandler(
    private val fileSystem: FileSystem,
    private val vmOptionsManager: VmOptionsManager,
    private val configurator: IntelliJConfigurator,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) : ResetToolSettingsHandler {

    override val priority = ResetToolSettingsHandler.Priority.HIGH

    override suspend fun resetSettings(toolInstance: ToolInstance): ToolInstance {
        // Only channels carrying IntelliJ data are reset; any other instance passes through
        // untouched.
        if (toolInstance.channel.intellij == null) {
            return toolInstance
        }

        removePluginsDirectory(toolInstance)

        // With no vmoptions path, the instance is returned without resetting its extension or
        // calling the configurator, though its plugins are already gone.
        val vmoptionsPath = toolInstance.vmoptionsPath ?: return toolInstance

        vmOptionsManager.edit(vmoptionsPath) {
            // only the IDE directory path properties survive the reset
            val optionsToRetain = ideaDirectoryPathProperties
                .mapNotNull { key -> getSystemProperty(key) }

            // The values to keep are collected before clear(), which would otherwise discard them
            // along with everything else.
            clear()
            applyVmOptions(optionsToRetain)
        }

        // Each IntelliJChannelExtension in the list becomes a fresh default instance, while other
        // extensions keep their position and value.
        val toolWithEmptyExtension = toolInstance.copy(
            channel = toolInstance.channel.copy(
                extensions = toolInstance.channel.extensions.map { extension ->
                    when (extension) {
                        is IntelliJChannelExtension -> IntelliJChannelExtension()
                        else -> extension
                    }
                }
            )
        )
        return configurator.reconfigure(toolWithEmptyExtension)
    }

    private suspend fun removePluginsDirectory(toolInstance: ToolInstance) {
        val pluginsPath =
            intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return

        // Failures are logged rather than rethrown, so a plugins folder that cannot be deleted
        // does not abort the rest of the reset.
        try {
            if (fileSystem.exists(pluginsPath)) {
                fileSystem.deleteRecursively(pluginsPath)
            }
        } catch (exception: Exception) {
            Logger.error(exception, "Unable to remove '$pluginsPath'")
        }
    }
}
