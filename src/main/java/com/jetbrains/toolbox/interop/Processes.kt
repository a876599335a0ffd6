/*
 * Implements ProcessRunner as one shared object that sends blocking runs to
 * ProcessesRunnerBlocking and forks to ProcessesRunnerFork, giving blocking runs an empty stdin
 * payload. runProcessCancellable forks a process and suspends until its ProcessHandle reports
 * exit, killing the process if the coroutine is cancelled. waitForPid and onProcessTermination
 * look a PID up through ProcessHandle. waitForPid blocks, so it and the macOS-only ps scan refuse
 * to run on the main thread. The scan runs ps once and reports whether any output line contains
 * one of the given strings.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerBlocking
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerFork
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.suspendCancellableCoroutine
import okio.Path
import org.tinylog.kotlin.Logger

object Processes : ProcessRunner {

    override fun executeProcessAndWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        handleOut: ProcessOutputHandler,
        handleErr: ProcessOutputHandler,
        additionalEnvironment: Map<String, String>,
        timeout: Duration
    ) = ProcessesRunnerBlocking.executeProcessWithInputAndWait(path, arguments, workingDir, byteArrayOf(), additionalEnvironment, timeout, handleOut, handleErr)

    override fun executeProcessAndWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        additionalEnvironment: Map<String, String>,
        timeout: Duration
    ) = ProcessesRunnerBlocking.executeProcessWithInputAndWait(path, arguments, workingDir, byteArrayOf(), additionalEnvironment, timeout)

    override fun forkProcessNoWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        additionalEnvironment: Map<String, String>,
        runAs: RunAsMode,
        onOutput: ProcessOutputHandler,
        onError: ProcessOutputHandler,
    ) = ProcessesRunnerFork.forkProcessNoWait(path, arguments, workingDir, additionalEnvironment, runAs, onOutput, onError)

    /**
     * This overload takes a File executable with an okio Path working directory; it only converts
     * the directory and forwards the call.
     */
    fun forkProcessNoWait(
        path: File,
        arguments: List<String>,
        workingDir: Path?,
        additionalEnvironment: Map<String, String> = emptyMap(),
        runAs: RunAsMode = RunAsMode.RunAsUser,
        onOutput: ProcessOutputHandler = ProcessOutputHandler.Discard,
        onError: ProcessOutputHandler = ProcessOutputHandler.Discard,
    ) = forkProcessNoWait(path, arguments, workingDir?.toFile(), additionalEnvironment, runAs, onOutput, onError)

    override suspend fun runProcessCancellable(
        path: Path,
        arguments: List<String>,
        onOutput: ProcessOutputHandler,
        onError: ProcessOutputHandler
    ) {
        // A null fork result or a missing handle ends the call at once, without suspending or
        // raising an error.
        val process = ProcessesRunnerFork.forkProcessNoWait(path.toFile(), arguments, null, emptyMap(), onOutput, onError) ?: return
        val handle = process.toHandle() ?: return

        suspendCancellableCoroutine<Unit> { continuation ->
            val onExit = handle.onExit() ?: return@suspendCancellableCoroutine continuation.resumeWithException(
                IllegalStateException("onExit is null")
            )

            onExit.thenRun {
                continuation.resume(Unit)
            }

            // Cancelling the coroutine kills the process
            continuation.invokeOnCancellation {
                handle.destroyForcibly()
                // Cancelling the exit future completes it exceptionally, so the thenRun stage
                // above never resumes the cancelled continuation.
                onExit.cancel(true)
            }
        }
    }

    override fun waitForPid(pid: Long, timeout: Duration, killOnTimeout: Boolean) {
        // The thread check is needed because this method blocks on the exit future below.
        assertNotMainThread()

        val handle = ProcessHandle.of(pid).orElse(null)
        if (handle == null) {
            Logger.debug("Unable to open process ${Pid(pid)}, assuming it's already finished")
            return
        }
        if (!handle.isAlive) {
            Logger.debug("Process ${Pid(pid)} is not alive")
            return
        }
        try {
            // A zero timeout throws TimeoutException at once unless exit has already completed.
            handle.onExit().get(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            Logger.debug("Process ${Pid(pid)} was finished")
        } catch (e: TimeoutException) {
            Logger.debug("Timeout waiting for process ${Pid(pid)} to finish in $timeout")
            if (killOnTimeout) {
                Logger.debug("Killing process ${Pid(pid)}")
                // The PID is looked up again. If the process ended in the meantime nothing is
                // killed; otherwise join blocks until the kill takes effect.
                ProcessHandle.of(pid).ifPresent {
                    it.destroyForcibly()
                    it.onExit().join()
                }
                // This is a final 10 ms check without killing; if the process still survives, that
                // call throws IllegalStateException.
                waitForPid(pid, 10.milliseconds, false)
            } else
                throw IllegalStateException("Timeout waiting for process PID=$pid to finish")
        } catch (t: ExecutionException) {
            val msg = "Unexpected exception waiting for ${Pid(pid)} to complete. $t"
            Logger.debug(t, msg)
            throw IllegalStateException(msg)
        }
    }

    // Returns the first of the given strings found in the command's output, if any
    private fun grepCommandOutput(
        command: File,
        args: List<String>,
        strings: List<String>
    ): String? {
        // The handler writes this value and keeps only the first match. For strings ["/a", "/b"]
        // and output lines "1 /b" then "2 /a", the result is "/b".
        var result: String? = null

        val check = logOutput { str ->
            if (result == null) result = strings.firstOrNull { str.contains(it) }
        }

        // Stdout and stderr both go through the same handler, so a match on either stream counts.
        executeProcessAndWait(command, args, File("/bin"), check, check)
        return result
    }

    override fun scanForProcessesFromPath(paths: List<String>): Boolean {

        assertNotMainThread()

        if (OS.isMac.not()) return false

        Logger.debug("Looking for: $paths")

        // With axwww, ps lists every process with its full, untruncated command line, and each
        // output line is checked for a substring match against the paths.
        val result =
            grepCommandOutput(File("/bin/ps"), listOf("axwww", "-o", "pid,command"), paths)

        if (result != null) {
            Logger.info("Detected running process $result")
            return true
        }

        return false
    }

    override fun onProcessTermination(pid: Long, block: () -> Unit): Boolean {
        // Returns false when no process with that PID exists; otherwise block runs once the
        // process exits.
        val process = ProcessHandle.of(pid).orElse(null) ?: return false
        process.onExit().thenRun(block)
        return true
    }
}
