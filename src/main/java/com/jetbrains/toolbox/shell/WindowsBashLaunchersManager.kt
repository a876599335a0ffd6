/*
 * Keeps an extensionless bash launcher next to each Windows .cmd shell launcher by reacting to the
 * listener's create and remove events. On creation it derives the sibling path, generates the
 * script for the tool and writes it as UTF-8; on removal it deletes that sibling path. Both
 * handlers share getAdditionalLauncherPath, which yields null for names without a .cmd suffix. Any
 * Exception raised in either handler is logged, not rethrown, so it never reaches the caller.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.generator.WindowsBashLauncherGenerator
import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

internal class WindowsBashLaunchersManager(
    private val launcherGenerator: WindowsBashLauncherGenerator,
    private val fileSystem: FileSystem
) : ShellLaunchersStateListener {
    override fun onShellLauncherCreated(tool: ToolInfo, file: Path) {
        try {
            // A null path means the name lacked .cmd or the file had no parent, so the handler
            // returns without writing anything.
            val bashFilePath = getAdditionalLauncherPath(file, "created") ?: return
            val bashScript = launcherGenerator.generateShellScript(tool)
            fileSystem.write(bashFilePath) {
                writeUtf8(bashScript)
            }
            Logger.debug("Created additional shell launcher '${bashFilePath.name}'")
        } catch (e: Exception) {
            Logger.error(e, "Unable to create additional launcher for '${file.name}'")
        }
    }

    override fun onShellLauncherRemoved(file: Path) {
        try {
            val bashFilePath = getAdditionalLauncherPath(file, "removed") ?: return
            fileSystem.delete(bashFilePath)
            Logger.debug("Removed additional shell launcher '${bashFilePath.name}'")
        } catch (e: Exception) {
            Logger.error(e, "Unable to remove additional launcher for '${file.name}'")
        }
    }

    private fun getAdditionalLauncherPath(file: Path, logAction: String): Path? {
        // Windows launchers are CMD files, so we remove the .cmd extension
        // to get the name of the bash file next to it.
        val fileName = file.name
        val bashLauncherFileName = fileName.removeSuffix(".cmd")
        // removeSuffix returns the name unchanged when the suffix is absent, so equality detects a
        // missing .cmd: 'idea.cmd' gives 'idea', while 'idea.bat' or 'IDEA.CMD' stays unchanged
        // and is rejected, since the match is case-sensitive.
        if (bashLauncherFileName == fileName) {
            Logger.warn(
                "Expecting launcher name '$fileName' to have '.cmd' extension. Additional " +
                        "launcher will not be ${logAction}."
            )
            return null
        }

        // A path with no parent also yields null, but without the warning above.
        return file.parent?.resolve(bashLauncherFileName)
    }
}
