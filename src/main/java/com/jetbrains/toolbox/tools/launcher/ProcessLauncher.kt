/*
 * Base for launchers that start a tool's executable through a ProcessRunner, or find an already
 * running process by its pid. Subclasses supply the runner and launch. executeProcess maps
 * ProcessParameters either to a blocking run with a 20-minute timeout or to a forked process whose
 * handle is returned.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.File
import kotlin.jvm.optionals.getOrNull
import kotlin.time.Duration.Companion.minutes
import okio.Path

/**
 * Specialized launcher used to handle launching tool.
 */
abstract class ProcessLauncher {
  abstract val processes: ProcessRunner

  /**
   * Launch given tool
   */
  abstract fun launch(
    toolParameters: ToolParameters,
    processParameters: ProcessParameters = ProcessParameters()
  ): ProcessHandle?

  /**
   * Attach to existing target given its known pid.
   */
  fun attach(knownPid: Long): ProcessHandle? = ProcessHandle.of(knownPid).getOrNull()
  
  /**
   * Converts the okio Path to a File, so the working directory falls back to the executable's
   * folder.
   */
  fun executeProcess(file: Path,
                     processParameters: ProcessParameters): ProcessHandle? {
    return executeProcess(file.toFile(), processParameters)
  }
  
  fun executeProcess(file: File, 
                     processParameters: ProcessParameters, 
                     workingDir: File? = null): ProcessHandle? {

    // With no explicit directory, the process runs in the folder containing the executable.
    val realWorkingDir = workingDir ?: File(file.parent)
    
    return if (processParameters.wait) {
      processes.executeProcessAndWait(
        path = file,
        arguments = processParameters.arguments,
        workingDir = realWorkingDir,
        handleOut = processParameters.handleOut,
        handleErr = processParameters.handleErr,
        additionalEnvironment = processParameters.additionalEnvironment,
        timeout = 20.minutes
      )
      // The waiting path returns null, so callers get a handle only for forked processes.
      null
    } else {
      // Only this branch passes asAdmin as the run mode.
      processes.forkProcessNoWait(
        path = file,
        arguments = processParameters.arguments,
        workingDir = realWorkingDir,
        additionalEnvironment = processParameters.additionalEnvironment,
        runAs = processParameters.asAdmin,
        onOutput = processParameters.handleOut,
        onError = processParameters.handleErr
      )
    }
  }

}
