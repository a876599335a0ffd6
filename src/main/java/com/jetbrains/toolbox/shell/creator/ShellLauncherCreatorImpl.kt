/*
 * Chooses a launcher creator from the tool's app type. IntelliJ-based tools always get a generated
 * script. Fleet gets a script on Windows and a symlink to its resolved executable on Linux and
 * Mac. Both delegates are built lazily on first use and then reused by the same instance. The
 * debug log runs only after the delegate returns normally, because its exceptions propagate.
 */
package com.jetbrains.toolbox.shell.creator

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.shell.generator.ShellLauncherGenerator
import com.jetbrains.toolbox.shell.generator.WindowsCommonLauncherGenerator
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class ShellLauncherCreatorImpl(
    private val applicationFullNameVersion: String,
    private val intellijLauncherGenerator: ShellLauncherGenerator,
    private val fleetExecutableResolver: ExecutableResolver,
    private val fileSystem: FileSystem
) : ShellLauncherCreator {
    /**
     * Lazy construction means no creator is built for an app type that is never requested.
     */
    private val intellijLauncherCreator: ScriptCreator by lazy {
        ScriptCreator(intellijLauncherGenerator, fileSystem)
    }

    private val fleetLauncherCreator: ShellLauncherCreator by lazy {
        // Used as an expression without else, this when must cover every OS.Type, so adding a type
        // requires a branch here.
        when (OS.type) {
            OS.Type.Windows -> {
                ScriptCreator(
                    generator = WindowsCommonLauncherGenerator(applicationFullNameVersion, fleetExecutableResolver),
                    fileSystem = fileSystem
                )
            }

            OS.Type.Linux, OS.Type.Mac -> {
                SymlinkCreator(fleetExecutableResolver, fileSystem)
            }
        }
    }


    override fun createLauncher(tool: ToolInfo, file: Path) {
        getCreator(tool.appType).createLauncher(tool, file)
        Logger.debug("Shell script for $tool is created: $file")
    }

    /**
     * Every AppType must have a branch here too, since the when has no else.
     */
    private fun getCreator(type: ToolInfo.AppType): ShellLauncherCreator {
        return when (type) {
            ToolInfo.AppType.IntellijBased -> {
                intellijLauncherCreator
            }

            ToolInfo.AppType.Fleet -> {
                fleetLauncherCreator
            }
        }
    }
}
