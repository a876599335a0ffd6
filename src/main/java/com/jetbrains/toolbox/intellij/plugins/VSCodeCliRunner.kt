/*
 * Contract for running a VS Code CLI command for a tool instance and reporting the outcome as a
 * Boolean. Standard output is discarded unless a handler is passed.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.tools.model.ToolInstance

interface VSCodeCliRunner {

    fun runVSCodeCLICommand(
        toolInstance: ToolInstance,
        command: VSCodeCommand,
        outputHandler: ProcessOutputHandler = ProcessOutputHandler.Discard,
    ): Boolean
}
