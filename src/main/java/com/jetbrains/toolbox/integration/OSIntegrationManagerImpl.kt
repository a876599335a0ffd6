/*
 * Provides the platform-neutral part of OS integration: opening URLs, files and paths, running
 * startup install or uninstall steps, relaunching the application, and appending a PATH export to
 * shell profiles. Platform subclasses supply the file system, command line, coroutine scope and
 * shell environment. They also supply the install, uninstall, autostart, shortcut and path-opening
 * steps that these methods call. Opening work runs on the shared coroutine scope so callers do not
 * block, and each such action catches and logs its own failures. performStartupTasks is the entry
 * point at startup, and onSettingsChange reapplies the autostart and shortcut settings afterwards.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.async
import okio.FileSystem
import okio.Path
import okio.buffer
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * This is base abstract class, which contains code which is os-agnostic
 * It provides general implementations of abstract functions from [OSIntegrationManager],
 * which will be reused
 */
abstract class OSIntegrationManagerImpl : OSIntegrationManager, ExecutablePathProvider {

    abstract override val logFile: Path

    /**
     * Resolved once on first access and reused; runToolboxApp, runProduct and the default working
     * directory of tryRunSystemExecutable all derive from it.
     */
    override val applicationExecutable: Path by lazy { StandardPaths.applicationFile }

    override val absolutePath: String get() = applicationExecutable.toString()

    override val installationPath: Path by lazy { StandardPaths.applicationDir }

    protected abstract fun install(installTarget: Path?)

    protected abstract fun uninstall()

    /**
     * False for snapshot builds and when the command line reports a failed update, so
     * onSettingsChange then leaves autostart and the start menu untouched.
     */
    protected fun isAllowedToModifyAutostartOrStartMenu() = !Build.isSNAPSHOT && !commandLine.isUpdateFailed

    protected abstract fun ensureOSIntegration(autostart: Boolean, startMenuShortcut: Boolean)

    protected abstract fun ensureAutorun(autostart: Boolean)

    protected abstract fun ensureStartMenuShortcut(startMenuShortcut: Boolean)

    protected abstract val fileSystem: FileSystem
    protected abstract val commandLine: CommandLine
    internal abstract val coroutineScope: CoroutineScope
    protected abstract val shellEnvironment: ShellEnvironment

    /**
     * Fire-and-forget: the job is not returned, so callers cannot wait for it and any failure must
     * be handled inside the block.
     */
    protected fun launch(block: suspend CoroutineScope.() -> Unit) {
        coroutineScope.launch(block = block)
    }

    /**
     * By default a file is handed to the same browser search as a URL, without the validate step
     * that openUrl applies.
     */
    protected open suspend fun unsafeEditFile(path: Path) {
        unsafeOpenUrl(path.toString())
    }

    /**
     * Returns immediately; errors thrown while launching the editor are logged and never reach the
     * caller.
     */
    final override fun editFile(path: Path) {
        launch {
            try {
                unsafeEditFile(path)
            } catch (t: Throwable) {
                Logger.error(t, "Can't open '$path' in editor.")
            }
        }
    }

    /**
     * Tries the listed names in order and stops at the first one that starts. If none is found it
     * only logs, so it returns normally instead of throwing.
     */
    internal open suspend fun unsafeOpenUrl(url: String) {
        val browsers = listOf("google-chrome", "firefox", "mozilla")
        for (browser in browsers) {
            if (tryRunSystemExecutable(browser, url)) {
                return
            }
        }

        Logger.error("Didn't find any executable to handle $url")
    }

    /**
     * The Deferred completes with null on success, with the ValidationException for a rejected
     * URL, or with any other Throwable raised while opening; nothing is rethrown. A URL for which
     * no browser was found still completes with null.
     */
    fun openUrl(url: String): Deferred<Throwable?> {
        return coroutineScope.async {
            try {
                validate(url)
                unsafeOpenUrl(url)
                null
            } catch (e: ValidationException) {
                Logger.error("URL $url contains illegal characters: ${e.message}")
                e
            } catch (t: Throwable) {
                Logger.error(t, "Can't open URL: '$url'")
                t
            }
        }
    }

    class ValidationException(message: String, cause: Throwable? = null) : Exception(message, cause)

    internal fun validate(url: String) {
        var cause: String? = null
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            cause = "url started without http:// or https:// prefix"
        } else if (url.contains(Regex("[ \"';\\t<>|^\\\\]"))) {
            cause = "url contains characters such as spaces, quotes, semicolons or other forbidden symbols"
        }
        if (cause != null) {
            throw ValidationException(cause)
        } else try {
            val host = URI(url).toURL().host
            if (host.contains("&")) {
                throw IllegalArgumentException("url contains '&' character in host")
            }
        } catch (t: Throwable) {
            throw ValidationException("Failed to validate URL: $url", t)
        }
    }

    override fun openLogFile() {
        openPath(logFile)
    }

    protected abstract fun unsafeOpenPath(path: Path)

    final override fun openPath(path: Path) {
        launch {
            openPathSafely(path)
        }
    }

    /**
     * Swallows every Throwable so the launched coroutine never fails; openPath ignores the Boolean
     * result.
     */
    private fun openPathSafely(path: Path): Boolean {
        return try {
            unsafeOpenPath(path)
            true
        } catch (t: Throwable) {
            Logger.error(t, "Can't open '$path', skipping")
            false
        }
    }

    /**
     * Returns true when this run performed a one-off task (uninstall, install, or an integration
     * step that throws ExitAfterStartupTaskPerformedException) or when the command line requests
     * system integration; otherwise it returns false. Uninstall mode is checked before install
     * mode, so it wins when both are set.
     */
    fun performStartupTasks(settingsManager: SettingsManager): Boolean {
        try {
            if (commandLine.isUninstallMode) {
                Logger.info("Uninstalling")
                uninstall()
                openUrl("https://www.jetbrains.com/toolbox-app/uninstall/")
                return true
            }

            if (commandLine.isInstallMode) {
                Logger.debug("Installing pid: ${OS.PID}")
                // The extra wait happens only on Windows, and only when a process id to wait for
                // was passed.
                if (commandLine.waitForPid > 0 && com.jetbrains.toolbox.common.platform.OS.isWindows) {
                    Logger.info("Waiting additional 5 seconds to let OS unblock files")
                    Thread.sleep(5_000)
                }
                val installTargetPath = commandLine.installTarget
                Logger.info("Installing to '$installTargetPath'")
                // An install failure does not propagate: automatic installation is switched off in
                // the settings, and the method still returns true.
                try {
                    install(installTargetPath)
                } catch (t: Throwable) {
                    Logger.error(t, "Failed to install Toolbox App update")
                    settingsManager.updateSettings {
                        it.copy(update = it.update.copy(installAutomatically = false))
                    }
                }
                Logger.info("Returning true, pid: ${OS.PID}")
                return true
            }

            // Only ExitAfterStartupTaskPerformedException is caught here; other failures from
            // ensureOSIntegration leave the method, and the finally block still logs.
            try {
                val settings = settingsManager.settings.value
                ensureOSIntegration(
                    settings.autostart,
                    settings.startMenuShortcut
                )
            } catch (e: ExitAfterStartupTaskPerformedException) {
                Logger.info(e.message)
                return true
            }

            if (!commandLine.isIntegrateIntoSystem) {
                return false
            }
            return true
        } finally {
            Logger.info("performStartupTasks finished")
            Logger.debug("osIntegrationManager started from: ${OS.PID}")
        }
    }

    fun onSettingsChange(settingsManager: SettingsManager) {
        if (!isAllowedToModifyAutostartOrStartMenu()) {
            return
        }

        // Reads the current settings value once so both steps see the same snapshot.
        val settings = settingsManager.settings.value
        ensureAutorun(settings.autostart)
        ensureStartMenuShortcut(settings.startMenuShortcut)
    }

    override fun runToolboxApp(): Boolean {
        // Returns false when the executable path has no parent directory.
        val bin = applicationExecutable.parent ?: return false
        return runProduct(bin, true)
    }

    /**
     * The process is started without waiting for it; on failure the result comes from errorResult,
     * with the message prefixed "startup failed".
     */
    protected fun runProduct(bin: Path, isUpdated: Boolean): Boolean {
        val executable = applicationExecutable.name
        val path = bin.resolve(executable)
        Logger.info("Launching $path")
        val args = getArgumentsForUpdatedToolbox(isUpdated)
        val errorMessagePrefix = "startup failed"
        try {
            Processes.forkProcessNoWait(path, args, bin, runAs = RunAsMode.RunAsUser)
        } catch (t: Throwable) {
            return errorResult("$errorMessagePrefix: ${t.message}", t)
        }
        Logger.info("successfully started $path")
        return true
    }

    /**
     * Example: with isUpdated true, trace and debug both set and minimize off, the list is
     * --wait-for-pid, the current pid, --update-successful, --trace. Debug is dropped because
     * trace takes precedence, and listOfNotNull removes the null flags.
     */
    protected fun getArgumentsForUpdatedToolbox(isUpdated: Boolean): List<String> {
        val updateMode = if (isUpdated) "--update-successful" else "--update-failed"
        return listOfNotNull(
            "--wait-for-pid", OS.PID.toString(),
            updateMode,
            "--minimize".takeIf { commandLine.isMinimize },
            "--trace".takeIf { commandLine.isTrace },
            "--debug".takeIf { commandLine.isDebug && !commandLine.isTrace },
        )
    }

    /**
     * Starts an executable found through the shell environment,
     * we call this "running system executable"
     */
    protected fun tryRunSystemExecutable(
        executable: String,
        vararg args: String,
        workingDirectory: Path = applicationExecutable.parent ?: StandardPaths.applicationDir
    ): Boolean {
        // A missing executable and a failed fork both yield false instead of an exception, which
        // lets unsafeOpenUrl move on to the next browser.
        return try {
            val path = shellEnvironment.findExecutable(executable)
            if (path == null) {
                Logger.error("Cannot find system executable for '$executable'")
                return false
            }
            Processes.forkProcessNoWait(path, args.toList(), workingDirectory)
            true
        } catch (t: Throwable) {
            Logger.error(t, "Unable to run system executable for '$executable'")
            return false
        }
    }

    /**
     * Extends Throwable rather than Exception, so handlers catching only Exception do not
     * intercept it; performStartupTasks treats it as a signal to stop and return true.
     */
    class ExitAfterStartupTaskPerformedException(message: String) : Throwable(message)

    /**
     * Empty by default, in which case addLocationToPath updates nothing and returns false.
     */
    protected open fun profileFiles(): List<Path> = emptyList()

    /**
     * Each profile is handled on its own. An existing one is skipped if it is not writable, not a
     * regular file, a symbolic link or unreadable; otherwise it is moved to a .bak file before
     * rewriting and restored from that backup if the write fails. A missing profile is created
     * holding just the marker block. If any existing profile already contains the exact export
     * line, the method returns true at once without visiting the rest. A path containing ':'
     * returns false before any file is touched.
     */
    override fun addLocationToPath(location: Path): Boolean {
        val locationString = location.escapedOrNull ?: return false
        val lineToAdd = "export PATH=\"\$PATH:${locationString}\""
        var atLeastOneProfileUpdated = false
        for (profileFile in profileFiles()) {
            val existed = fileSystem.exists(profileFile)
            val backup = "$profileFile.bak".toPath()
            val contents = if (existed) {
                if (!fileSystem.isWritable(profileFile)) {
                    Logger.debug("The profile file $profileFile is not writable, skipping")
                    continue
                }
                if (fileSystem.metadataOrNull(profileFile)?.isRegularFile != true) {
                    Logger.debug("The profile file $profileFile is not regular file, skipping")
                    continue
                }
                if (Files.isSymbolicLink(profileFile.toNioPath())) {
                    Logger.warn("The profile file $profileFile is a symbolic link, skipping")
                    continue
                }
                val text = try {
                    fileSystem.source(profileFile).buffer().use { it.readUtf8() }
                } catch (e: Exception) {
                    Logger.warn(e, "Cannot read from $profileFile")
                    continue
                }
                if (text.lineSequence().contains(lineToAdd)) return true
                try {
                    fileSystem.atomicMove(profileFile, backup)
                } catch (e: Exception) {
                    Logger.debug(e, "Couldn't back up $profileFile to $backup")
                    continue
                }
                text
            } else ""

            Logger.info("Adding '$location' to PATH in $profileFile")
            try {
                // The original was moved away, so this writes a fresh file holding the old text
                // plus the export line.
                fileSystem.sink(profileFile, mustCreate = false).buffer().use {
                    it.writeUtf8(updateContents(contents, lineToAdd))
                }
            } catch (e: IOException) {
                Logger.debug(e, "Couldn't write to ${profileFile}")
                if (existed) {
                    try {
                        fileSystem.atomicMove(backup, profileFile)
                    } catch (e2: Exception) {
                        Logger.warn(e2, "Couldn't restore $profileFile from its backup")
                    }
                }
                continue
            }
            // This is set only when the write above succeeded.
            atLeastOneProfileUpdated = true
        }
        return atLeastOneProfileUpdated
    }

    /**
     * Example: when the contents hold the marker followed by export PATH="$PATH:/old", every
     * occurrence of that pair becomes the marker plus the new line, so repeated calls with
     * different locations keep one managed export. The index check ensures a following line
     * exists. A marker on the last line, or no marker at all, leads to a new block being appended
     * between blank lines.
     */
    private fun updateContents(contents: String, lineToAdd: String): String {
        val lines = contents.lines()
        val markerLineIdx = lines.indexOfFirst { it == MARKER }
        // If there is a magic line with an `export PATH=` line right after it, we can replace it.
        if (0 <= markerLineIdx && markerLineIdx < lines.lastIndex) {
            val exportLine = lines[markerLineIdx + 1]
            if (exportLine.startsWith("export PATH=")) {
                return contents.replace("$MARKER\n$exportLine", "$MARKER\n$lineToAdd")
            }
        }
        // Otherwise, just add additional magic lines to the end.
        return contents + "\n\n$MARKER\n$lineToAdd\n\n"
    }

    /**
     * Returns the receiver if it exists on the subclass's file system, otherwise null.
     */
    protected fun Path.ifExists(): Path? = if (fileSystem.exists(this)) this else null

    internal companion object {
        /**
         * Escapes the path for use inside a double-quoted shell string.
         * If path is unacceptable, returns null.
         */
        internal val Path.escapedOrNull: String?
            get() {
                // Example: /opt/tools passes on to escaping, while C:\tools yields null because it
                // contains a colon.
                val path = toString()

                // For Windows, we abandon all hope of making a command line that will work.
                if (":" in path)
                    return null

                // Backslashes are escaped first, so the backslashes added before $, quote and
                // backtick are not doubled; for example, /my $dir becomes /my \$dir.
                return escaped
            }

        /**
         * The path for use inside double quotes, as in an `export` line or a desktop file's Exec
         * key: the characters that are special there get escaped.
         */
        internal val Path.escaped: String
            get() = toString().replace("\\", "\\\\")
                .replace("$", "\\$")
                .replace("\"", "\\\"")
                .replace("`", "\\`")

        /**
         * Identifies the block that updateContents may replace in place. If this text changes,
         * blocks written with the old text are no longer found, and a new block is appended
         * instead.
         */
        private const val MARKER = "# Added by Toolbox App"
    }
}
