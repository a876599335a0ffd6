/*
 * Runs a VS Code CLI command through the process launcher, using the tool instance's launch
 * command and the command's arguments. It waits for the process and collects stderr line by line.
 * If any stderr text was collected, it logs a warning and returns false. If the instance has no
 * launch command, it returns false without starting a process.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.model.ToolInstance
import org.tinylog.kotlin.Logger

class VSCodeCliRunnerImpl(private val processLauncher: ProcessLauncher) : VSCodeCliRunner {

    override fun runVSCodeCLICommand(
        toolInstance: ToolInstance,
        command: VSCodeCommand,
        outputHandler: ProcessOutputHandler,
    ): Boolean {
        val stderrStringBuilder = StringBuilder()
        val processParameters = ProcessParameters(
            command.args,
            // Waits for the CLI to end, so that its stderr is complete when read below.
            wait = true,
            handleOut = outputHandler,
            handleErr = ProcessOutputHandler.ReadLineByLine { line -> stderrStringBuilder.appendLine(line) }
        )
        with(toolInstance) {
            val cliCommand = launchCommand
            if (cliCommand != null) {
                processLauncher.executeProcess(cliCommand, processParameters)
                // The result depends only on whether stderr is empty; no exit status is examined.
                // A single line printed to stderr makes the call return false.
                val error = stderrStringBuilder.toString().takeIf { it.isNotEmpty() }
                if (error != null) {
                    // trimMargin strips the indentation up to the margin character, so the
                    // collected stderr starts on its own line after the command name.
                    Logger.warn(
                        """Failed to ${command.name}, error:
                        |$error""".trimMargin()
                    )
                    return false
                }
                return true
            }
        }
        return false
    }
}
