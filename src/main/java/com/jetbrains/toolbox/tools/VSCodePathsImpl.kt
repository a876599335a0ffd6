/*
 * Resolves the per-user data directories of VS Code and VSCodium from the current OS and
 * environment, returning null for any other tool.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path
import okio.Path.Companion.toPath

class VSCodePathsImpl : VSCodePaths {

    /**
     * Appends logs to the base directory; a null base for other tools passes straight through.
     */
    override fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path? =
        vsCodeDirsBasePath(toolInstance)?.resolve("logs")

    companion object {

        // For example, VSCodium on Linux with XDG_CONFIG_HOME unset and user.home /home/a gives
        // /home/a/.config/VSCodium. On Windows an empty APPDATA falls back to
        // user.home\AppData\Roaming. Any OS other than Mac, Windows or Linux throws
        // IllegalStateException.
        fun vsCodeDirsBasePath(toolInstance: ToolInstance): Path? {
            val vsCodeBaseDirName: String = when (toolInstance.tool.toolId) {
                WellKnownApplications.VSCode -> "Code"
                WellKnownApplications.VSCodium -> "VSCodium"
                else -> return null
            }

            val userHomeDir: String = System.getProperty("user.home")

            return when (OS.type) {
                OS.Type.Mac -> "$userHomeDir/Library/Application Support/$vsCodeBaseDirName"
                OS.Type.Windows -> {
                    val appData: String = System.getenv("APPDATA")?.takeUnless { it.isEmpty() } ?: "$userHomeDir\\AppData\\Roaming"
                    "$appData\\$vsCodeBaseDirName"
                }
                OS.Type.Linux -> {
                    val xdgConfigHome: String = System.getenv("XDG_CONFIG_HOME")?.takeUnless { it.isEmpty() } ?: "$userHomeDir/.config"
                    "$xdgConfigHome/$vsCodeBaseDirName"
                }

                else -> error("Unknown OS")
            }.toPath()
        }
    }
}
