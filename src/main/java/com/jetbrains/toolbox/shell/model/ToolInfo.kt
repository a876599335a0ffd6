package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.hidden
import okio.Path

/**
 * Represents information about an installed tool, including updated command and related metadata.
 *
 * @property installDir Contains a path to a tool installation directory, consistent with [InstalledTool::channel]
 * @property command The absolute path to the launching command.
 * @property appType The type of application (e.g., IntelliJ-based, Fleet).
 * @property launcherName The name of the tool's launcher.
 * @property hidden Whether the tool is hidden
 */
data class ToolInfo(
    val installDir: Path,
    val command: Path?,
    val appType: AppType,
    val launcherName: String,
    val hidden: Boolean,
) {
    enum class AppType {
        IntellijBased, Fleet
    }

    /**
     * Both paths must be absolute, and a relative one makes construction throw
     * IllegalArgumentException. A null command skips its check.
     */
    init {
        require(installDir.isAbsolute) {
            "installDir should contain absolute path, but '$installDir' is received"
        }
        if (command != null) {
            require(command.isAbsolute) {
                "command should contain absolute path, but '$command' is received"
            }
        }
    }

    companion object {
        /**
         * Creates a [ToolInfo] instance from a [ToolInstance] and a launcher name.
         *
         * @param toolInstance The instance of the tool to extract information from.
         * @param launcherName The name of the tool's launcher.
         * @return A new [ToolInfo] object if the tool is a Fleet application or has a shell launcher extension, otherwise null.
         */
        fun of(toolInstance: ToolInstance, launcherName: String): ToolInfo? {
            // Tools that are neither Fleet nor carry a shell launcher extension yield null, and no
            // ToolInfo is built.
            val appType = when {
                // Fleet is checked first, so it is typed as Fleet even when it also carries a
                // shell launcher extension.
                toolInstance.tool.toolId == WellKnownApplications.fleet -> AppType.Fleet
                toolInstance.tool.shellLauncher != null -> AppType.IntellijBased
                else -> return null
            }

            // The init checks apply here too, so a relative installation directory or launch
            // command throws instead of returning null.
            return ToolInfo(
                installDir = toolInstance.channel.installationDirectory,
                command = toolInstance.launchCommand,
                appType = appType,
                launcherName = launcherName,
                hidden = (toolInstance.tool as EphemeralTool).hidden
            )
        }
    }
}
