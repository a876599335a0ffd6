/*
 * Builds a process from the command, an optional working directory and extra environment entries,
 * then starts it on the IO dispatcher and returns the running Process.
 */
package com.jetbrains.toolbox.docker.util

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.processes.ProcessRunnerEnvironment
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startProcess(
    command: List<String>,
    workingDir: Path? = null,
    additionalEnvironment: Map<String, String> = emptyMap()
): Process {
    val builder = ProcessBuilder(command)
    // A null workingDir sets no directory, so the child starts in the current process directory.
    builder.directory(workingDir?.toFile())
    ProcessRunnerEnvironment.prepareUserEnvironment(builder, OS.type, additionalEnvironment)

    return withContext(Dispatchers.IO) {
        builder.start()
    }
}
