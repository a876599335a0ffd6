/*
 * Starts external programs without waiting for them to finish. The plain overload builds a
 * ProcessBuilder with the prepared user environment, command, working directory and redirects,
 * then starts it. For each stream whose handler is ReadLineByLine, it spawns a daemon reader
 * thread that feeds decoded text to that handler. The RunAs overload sends administrator requests
 * to the Windows elevation call and everything else through the plain overload, returning a
 * ProcessHandle. Both must run off the main thread.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.interop.Win32Integration
import org.tinylog.kotlin.Logger
import java.io.File
import java.util.concurrent.atomic.AtomicLong

object ProcessesRunnerFork {

  /**
   * Shared by every call, so getAndIncrement gives each started process a distinct numeric suffix
   * even when processes are forked from several threads.
   */
  private val processCounter = AtomicLong(42)

  fun forkProcessNoWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    onOutput: ProcessOutputHandler,
    onError: ProcessOutputHandler
  ): Process {
    assertNotMainThread()
    Logger.info("Executing '$path' with $arguments")
    val processBuilder = ProcessBuilder()

    ProcessRunnerEnvironment.prepareUserEnvironment(processBuilder, OS.type, additionalEnvironment)

    processBuilder.command(path.path, *arguments.toTypedArray())

    processBuilder.directory(workingDir)

    ProcessesRunnerUtil.setUpIORedirection(processBuilder, onOutput, onError)

    val process =
      try {
        processBuilder.start()
      } catch (t: Throwable) {
        Logger.error(t, "Failed to start process $path with $arguments. ${t.message}")
        com.jetbrains.toolbox.errorResult("Creating process failed")
      }

    // For example, the first process started for tool.exe is named [tool.exe]-42, and its reader
    // threads are named [tool.exe]-42-stdout and [tool.exe]-42-stderr.
    val processName = "[${path.name}]-${processCounter.getAndIncrement()}"

    val charset = com.jetbrains.toolbox.common.platform.OS.systemCharset

    // Only piped streams get a reader, because setUpIORedirection has already wired Discard and
    // RedirectToFile.
    if (onOutput is ProcessOutputHandler.ReadLineByLine) {
      ProcessesRunnerUtil.readThread(charset, processName, "stdout", process, { it.inputStream }, ProcessesRunnerUtil.safeHandler(processName, onOutput::read))
    }
    if (onError is ProcessOutputHandler.ReadLineByLine) {
      ProcessesRunnerUtil.readThread(
        charset,
        processName,
        "stderr",
        process,
        { it.errorStream },
        ProcessesRunnerUtil.safeHandler(processName, onError::read)
      )
    }

    // Stdin was set to PIPE, and closing it right away gives the child end of input instead of
    // leaving it waiting for data.
    process.outputStream.close()

    Logger.info("Process '$path' with $arguments successfully started with PID: ${process.pid()}")
    return process
  }

  fun forkProcessNoWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    runAs: RunAsMode,
    onOutput: ProcessOutputHandler,
    onError: ProcessOutputHandler
  ): ProcessHandle? {
    assertNotMainThread()
    if (runAs == RunAsMode.RunAsAdministrator) {
      if (!OS.isWindows) {
        com.jetbrains.toolbox.errorResult("Run As Administrator is not supported on non-Windows OS")
      }
      // Elevated runs accept only Discard for both streams, because this path returns a handle
      // with no streams to read.
      if (onOutput !is ProcessOutputHandler.Discard || onError !is ProcessOutputHandler.Discard) {
        com.jetbrains.toolbox.errorResult("Applying process output handlers for processes run as administrator is not supported")
      }
      Logger.debug("Running under elevation $path $arguments in $workingDir")
      // If workingDir is null, the executable's parent folder is used; if that is null too, the !!
      // throws NullPointerException.
      return Win32Integration.runProcessElevated(path, arguments, (workingDir ?: path.parentFile)!!)
    }
    return forkProcessNoWait(path, arguments, workingDir, additionalEnvironment, onOutput, onError).toHandle()

  }
}
