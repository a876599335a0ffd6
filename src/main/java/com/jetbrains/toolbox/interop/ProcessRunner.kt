/*
 * Declares the contract for launching processes: blocking runs with or without output handlers, a
 * run that suspends and can be cancelled, forks that do not wait, and waiting on or watching a
 * process by PID. The okio Path overloads at the end have default bodies. They convert the path
 * and working directory to File and delegate to the File versions, so implementers supply only the
 * File forms. The two blocking forms differ in their default timeout: zero when output handlers
 * are given, twenty minutes when they are not.
 */
package com.jetbrains.toolbox.interop

import java.io.File
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import okio.Path

interface ProcessRunner {

    fun executeProcessAndWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        handleOut: ProcessOutputHandler,
        handleErr: ProcessOutputHandler,
        additionalEnvironment: Map<String, String> = emptyMap(),
        timeout: Duration = Duration.ZERO,
    )

    fun executeProcessAndWait(
        path: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        timeout: Duration = 20.minutes
    )

    /**
     * This is the suspending variant. It takes an okio Path, and both output handlers default to
     * discarding output.
     */
    suspend fun runProcessCancellable(
        path: Path,
        arguments: List<String>,
        onOutput: ProcessOutputHandler = ProcessOutputHandler.Discard,
        onError: ProcessOutputHandler = ProcessOutputHandler.Discard
    )

    fun waitForPid(pid: Long, timeout: Duration, killOnTimeout: Boolean = false)

    /**
     * Starts a process without blocking. The result is nullable, so callers must handle a missing
     * ProcessHandle.
     */
    fun forkProcessNoWait(
        path: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        runAs: RunAsMode = RunAsMode.RunAsUser,
        onOutput: ProcessOutputHandler = ProcessOutputHandler.Discard,
        onError: ProcessOutputHandler = ProcessOutputHandler.Discard,
    ): ProcessHandle?

    fun scanForProcessesFromPath(paths: List<String>): Boolean

    /**
     * The Boolean result tells whether the callback could be registered for that PID.
     */
    fun onProcessTermination(pid: Long, block: () -> Unit): Boolean

    fun executeProcessAndWait(
        path: Path,
        arguments: List<String>,
        workingDir: Path?,
        handleOut: ProcessOutputHandler,
        handleErr: ProcessOutputHandler,
        additionalEnvironment: Map<String, String> = emptyMap(),
        timeout: Duration = Duration.ZERO,
    ) = executeProcessAndWait(
        path.toFile(), arguments, workingDir?.toFile(), handleOut, handleErr, additionalEnvironment, timeout
    )

    fun executeProcessAndWait(
        path: Path,
        arguments: List<String>,
        workingDir: Path? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        timeout: Duration = 20.minutes
    ) = executeProcessAndWait(
        path.toFile(), arguments, workingDir?.toFile(), additionalEnvironment, timeout
    )

    fun forkProcessNoWait(
        path: Path,
        arguments: List<String>,
        workingDir: Path? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        runAs: RunAsMode = RunAsMode.RunAsUser,
        onOutput: ProcessOutputHandler = ProcessOutputHandler.Discard,
        onError: ProcessOutputHandler = ProcessOutputHandler.Discard,
    ) = forkProcessNoWait(
        path.toFile(), arguments, workingDir?.toFile(), additionalEnvironment, runAs, onOutput, onError
    )
}
