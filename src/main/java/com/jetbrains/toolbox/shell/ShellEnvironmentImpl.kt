/*
 * Finds executables by name in a list of search directories and reads environment variables. The
 * list starts as the given PATH string split on the OS separator. On macOS, init launches a
 * coroutine that waits, runs the user's login interactive shell to print its PATH, and puts the
 * existing directories it reports ahead of the current list. pathEntries is volatile because that
 * coroutine replaces it while findExecutable may read path on other threads. Until the coroutine
 * finishes, or on other systems, lookups use the initial list.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.platform.OS
import kotlin.io.readLines
import kotlin.io.use
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class ShellEnvironmentImpl(
    systemPath: String = System.getenv("PATH") ?: "",
    pathExtensions: String? = System.getenv("PATHEXT"),
    private val shellType: String = System.getenv("SHELL") ?: "bash",
    private val processBuilder: ProcessBuilder = ProcessBuilder(),
    private val initialDelay: Duration = 5.seconds,
    internal val executionTimeout: Duration = 60.seconds,
    private val os: OS.Type,
    private val fileSystem: FileSystem,
    private val coroutineScope: CoroutineScope,
) : ShellEnvironment {

    companion object;

    /**
     * Windows separates PATH and PATHEXT entries with ";", other systems with ":".
     */
    private val pathSeparator = if (os == OS.Type.Windows) ";" else ":"

    @Volatile
    private var pathEntries = systemPath.split()

    /**
     * For example, PATHEXT ".EXE; .BAT" gives [".EXE", ".BAT"]; if PATHEXT is unset, the four
     * defaults are used.
     */
    private val pathExtensionList = pathExtensions?.split(pathSeparator)?.map { it.trim() } ?: listOf(".com", ".exe", ".bat", ".cmd")

    override val path: List<Path>
        get() = pathEntries

    fun init() {
        // only on macOS the PATH is additionally read from the shell environment
        if (os != OS.Type.Mac) {
            return
        }

        coroutineScope.launch {
            delay(initialDelay)
            // Shell entries come first, so they take precedence; distinct keeps the first copy,
            // e.g. [/opt/bin, /usr/bin] + [/usr/bin, /bin] gives [/opt/bin, /usr/bin, /bin].
            pathEntries = (getPathVarViaShell() + path).distinct()
        }
    }

    private fun String.split() = split(pathSeparator).map { it.trim().toPath() }

    private fun getPathVarViaShell(): List<Path> {
        Logger.debug("PATH from shell. Toolbox PID=${com.jetbrains.toolbox.common.platform.OS.PID}")
        // run a login, interactive shell that prints its PATH

        processBuilder.command(shellType, "-l", "-i", "-c", "printenv PATH")
        // The shared processBuilder is reconfigured on every call, and these environment entries
        // stay in its map for later starts.
        processBuilder.directory(StandardPaths.home.toFile())
        val environment = processBuilder.environment()
        environment["DISABLE_AUTO_UPDATE"] = "true"
        environment["INTELLIJ_ENVIRONMENT_READER"] = "true"

        // Stderr is discarded so only stdout is read; stdin is a pipe that is closed right after
        // start, so the interactive shell reads end of input instead of waiting.
        processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD)
        processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE)

        Logger.debug("PATH from shell. Running: ${processBuilder.directory()}>${processBuilder.command().joinToString(" ")}")
        try {
            val process = processBuilder.start()
            process.outputStream.close()
            val linesPrintedByShell = process.readOutputLines()
            Logger.debug("PATH from shell. [printed ${linesPrintedByShell.size} lines]").apply {
                linesPrintedByShell.forEachIndexed { lineIndex, lineText ->
                    Logger.debug("PATH from shell. Line ${lineIndex + 1}. [$lineText]")
                }
            }
            // Blank lines are dropped, and each line is split on the separator; directories that
            // do not exist are removed, which also drops other text printed by startup scripts.
            val paths = linesPrintedByShell.filter { it.isNotBlank() }.flatMap { it.split() }.filter { fileSystem.exists(it) }
            Logger.info("PATH from shell. Paths:\n  ${paths.joinToString("\n  ")}")
            return paths
        } catch (e: Exception) {
            Logger.warn(e, "PATH from shell. Failed to get PATH from shell Toolbox PID=${com.jetbrains.toolbox.common.platform.OS.PID}")
            return emptyList()
        }
    }

    /**
     * Blocks on the IO dispatcher while an async job reads all of stdout. If reading takes longer
     * than executionTimeout, withTimeout throws and the exception reaches the caller's catch.
     */
    private fun Process.readOutputLines(): List<String> = runBlocking(Dispatchers.IO) {
        val pid = pid()
        try {
            Logger.debug("PATH from shell. Shell process PID=$pid")
            // use closes the stream on every exit, which ends a read that is still blocked.
            inputStream.use { inputStream ->
                val outputLinesDeferred: Deferred<List<String>> = async {
                    inputStream.reader().readLines()
                }
                return@use try {
                    Logger.debug("PATH from shell. Waiting for process PID=$pid output...")
                    val lines = withTimeout(executionTimeout) {
                        outputLinesDeferred.await()
                    }
                    Logger.debug("PATH from shell. Read process PID=$pid output: [$lines]")
                    lines
                } finally {
                    if (!outputLinesDeferred.isCompleted) {
                        Logger.debug("PATH from shell. Cancelling waiting for process PID=$pid output...")
                        outputLinesDeferred.cancel()
                        Logger.debug("PATH from shell. Cancelled waiting for process PID=$pid output.")
                    }
                }
            }
        } finally {
            // A shell still running, for example after a timeout, is killed so it does not outlive
            // the lookup.
            if (this@readOutputLines.isAlive) {
                Logger.debug("PATH from shell. Shell process PID=$pid is still alive. Destroying it...")
                destroyForcibly()
                Logger.debug("PATH from shell. Destroyed shell process PID=$pid.")
            }
        }
    }

    /**
     * The name is first checked as given, then against each path entry in order. On Windows each
     * extension is tried before the bare name in the same directory, so "git" in C:\bin tries
     * git.com, git.exe, git.bat, git.cmd, then git.
     */
    override fun findExecutable(executable: String): Path? {
        val absolutePath = executable.toPath()
        if (fileSystem.exists(absolutePath)) {
            return absolutePath
        }
        for (pathEntry in path) {
            if (os == OS.Type.Windows) {
                for (extension in pathExtensionList) {
                    val withExtension = pathEntry.resolve("$executable$extension")
                    if (fileSystem.exists(withExtension)) {
                        return withExtension
                    }
                }
            }
            val pathToExecutable = pathEntry.resolve(executable)
            if (fileSystem.exists(pathToExecutable)) {
                return pathToExecutable
            }
        }
        return null
    }

    override fun get(name: String): String? {
        // Reads this process's environment, not the variables reported by the shell.
        return System.getenv(name)
    }
}
