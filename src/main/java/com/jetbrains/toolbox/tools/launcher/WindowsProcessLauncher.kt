/*
 * Starts a tool's process on Windows, either from an explicit command or from the single .exe
 * found in the tool's installation directory. An explicit command takes precedence and skips the
 * directory checks. In both cases the tool's own arguments come before the caller's arguments and
 * are passed to the inherited executeProcess.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.File
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

internal class WindowsProcessLauncher(
  private val fileSystem: FileSystem,
  override val processes: ProcessRunner
) : ProcessLauncher() {
  override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? {
    // Resolving a canonical path touches the file system, so this launch must not run on the main
    // thread.
    assertNotMainThread("java.io.File.canonicalPath")

    val command = toolParameters.command
    if (command != null) {
      return executeProcess(
        file = File(command.toFile().canonicalPath),
        processParameters = processParameters.copy(
          arguments = toolParameters.arguments + processParameters.arguments
        )
      )
    }

    val installationFolder = toolParameters.installationDirectory
    if (!fileSystem.exists(installationFolder)) {
      errorResult("Application directory not found: $installationFolder")
    }

    val contents = installationFolder
      .let { fileSystem.list(it) }
      .filter { it.toFile().name.endsWith(".exe") }

    // Exactly one .exe must be present, so a folder holding both app.exe and uninstall.exe is
    // reported as an error.
    if (contents.size != 1) {
      val error = "Too many .exe files: ${contents.joinToString(", ")}"
      Logger.debug(error)
      errorResult(error)
    }

    val executablePath = contents.first()
    Logger.debug("Found executable: $executablePath")

    return executeProcess(
      file = executablePath.toFile(),
      processParameters = processParameters.copy(
        arguments = toolParameters.arguments + processParameters.arguments
      )
    )
  }
}
