/*
 * Implements the macOS integration by calling system tools such as open, chmod, touch and
 * osascript through ProcessRunner, and by writing files through the injected FileSystem or
 * java.io.File. install copies the running bundle over the target with safeInstall, then starts
 * the copied executable with arguments that depend on whether the copy succeeded.
 * ensureOSIntegration registers the helper app, and it updates the LaunchAgents plist only when
 * isAllowedToModifyAutostartOrStartMenu permits. profileFiles picks a shell profile from the SHELL
 * variable.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.shell.ShellEnvironment
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import java.io.File

internal class OSIntegrationManagerMac(
  override val fileSystem: FileSystem,
  override val commandLine: CommandLine,
  override val coroutineScope: CoroutineScope,
  override val logFile: Path,
  override val shellEnvironment: ShellEnvironment,
  private val processRunner: ProcessRunner
) : OSIntegrationManagerImpl() {
  /**
   * Source bundle for the install copy, and the bundle that holds the helper app registered below.
   */
  private val ourPath = StandardPaths.applicationDir

  /**
   * Runs its steps in order: probe, delete, copy, chmod, touch. Anything thrown out of the try
   * block, including anything errorResult throws, is logged and turns into false. A failed chmod
   * or touch only logs.
   */
  private fun safeInstall(installTarget: Path): Boolean {
    try {
      Logger.debug("Moving new version from $ourPath to $installTarget, pid: ${OS.PID}")

      val fullPathErrorMessage = "Unable to create file in $installTarget"
      runCatching {
        fileSystem.createDirectories(installTarget)
        // Probes write access by creating and writing a throwaway file. The finally block removes
        // that file even when the write fails.
        val testFile = installTarget.resolve(".testFile")
        try {
          fileSystem.write(testFile) {
            writeUtf8("test")
          }
        } finally {
          fileSystem.delete(testFile)
        }
      }.onFailure { t ->
        errorResult("$fullPathErrorMessage: ${t.message}", t)
      }

      val removeErrorMessage = "Update: unable to remove existing $installTarget, terminating update"
      runCatching {
        // Removes the whole target, including the directory just probed, so that the copy starts
        // from nothing.
        fileSystem.deleteRecursively(installTarget)
      }.onFailure { throwable ->
        errorResult("$removeErrorMessage: ${throwable.message}", throwable)
      }

      val message = "Failed to copy files from $ourPath to $installTarget, terminating update"
      runCatching {
        fileSystem.copyRecursively(ourPath, installTarget)
      }.onFailure {
        errorResult("$message: ${it.message}", it)
      }

      runCatching {
        // Adds group write permission recursively, with -f suppressing chmod's own error messages.
        // A failure here only warns.
        processRunner.executeProcessAndWait(File("/bin/chmod"), listOf("-fR", "g+w", installTarget.toString()))
      }.onFailure {
        Logger.warn("Failed to chmod new files at $installTarget to allow write for group: ${it.message}")
      }

      runCatching {
        // Falls back to the fixed path when touch is not found by shellEnvironment. The process is
        // forked without waiting, so its result is never checked.
        val touch = shellEnvironment.findExecutable("touch") ?: "/usr/bin/touch".toPath()
        processRunner.forkProcessNoWait(touch, listOf(installTarget.toString()))
      }.onFailure {
        Logger.error("Failed to touch application folder: ${it.message}")
      }
    } catch (t: Throwable) {
      Logger.error(t, "Failed to install application")
      return false
    }
    return true
  }

  override fun install(installTarget: Path?) {
    checkNotNull(installTarget) { "Install target should be specified" }
    // The restart below runs whether or not the copy succeeded. isUpdated only changes the
    // arguments passed to the new process.
    val isUpdated = safeInstall(installTarget)

    val args = getArgumentsForUpdatedToolbox(isUpdated)
    try {
      Logger.debug("Command line: $commandLine, pid: ${OS.PID}, targetDir = $installTarget")
      processRunner.forkProcessNoWait(
        installTarget.resolve("Contents").resolve("MacOS").resolve("jetbrains-toolbox"),
        args
      )
    } catch (t: Throwable) {
      Logger.error(t, "Failed to re-start application")
      errorResult("")
    }
  }

  override fun uninstall() {
    // Deletes the LaunchAgents plist, and only when autostart changes are allowed.
    ensureAutorun(false) // just cleanup extra file
  }

  private fun ensureProtocolHandlerAppIsRegistered(): Boolean {
    var success = false
    try {
      val helpersBundlePath = ourPath.resolve("Contents").resolve("Helpers").resolve("JetBrains Toolbox.app").toString()
      // Launches the bundled helper app with --register through open -a. success only means the
      // launch was forked, not that registration finished.
      processRunner.forkProcessNoWait(File("/usr/bin/open"), listOf("-a", helpersBundlePath, "--args", "--register"))
      success = true
    } catch (t: Throwable) {
      Logger.error(t, "Failed to register helper app")
    }
    return success
  }

  override fun ensureOSIntegration(runOnStartup: Boolean, startMenuShortcut: Boolean) {
    // Does nothing when the command line reports a failed update.
    if (commandLine.isUpdateFailed) return

    ensureProtocolHandlerAppIsRegistered()
    if (isAllowedToModifyAutostartOrStartMenu()) {
      ensureAutorun(runOnStartup)
    }
  }

  override fun ensureAutorun(enabled: Boolean) {
    if (!isAllowedToModifyAutostartOrStartMenu()) return

    // File deletion and directory creation below block, so this must not run on the main thread.
    assertNotMainThread("java.io.File.delete()|mkdirs()")

    val launchAgents = StandardPaths.home.resolve("Library").resolve("LaunchAgents").toFile()
    val plist = launchAgents / "com.jetbrains.toolbox.plist"
    try {
      if (enabled) {
        launchAgents.mkdirs()
        Logger.info("Registering autorun via $plist")
        // trimMargin strips everything up to each '|'. The plist starts applicationFile with
        // --minimize at load and sends its stdout and stderr into logsDirectory.
        plist.writeText(
          """|<?xml version="1.0" encoding="UTF-8"?>
             |<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
             |<plist version="1.0">
             |  <dict>
             |    <key>Label</key>
             |    <string>com.jetbrains.toolbox</string>
             |    <key>ProgramArguments</key>
             |    <array>
             |       <string>${StandardPaths.applicationFile}</string>
             |       <string>--minimize</string>
             |    </array>
             |    <key>RunAtLoad</key>
             |    <true/>
             |    <key>StandardOutPath</key>
             |    <string>${logsDirectory.resolve("launchd-stdout.log")}</string>
             |    <key>StandardErrorPath</key>
             |    <string>${logsDirectory.resolve("launchd-stderr.log")}</string>
             |  </dict>
             |</plist>""".trimMargin()
        )
      } else {
        Logger.info("Removing autorun via $plist")
        // File.delete returns false instead of throwing when the plist is absent.
        plist.delete()
      }
    } catch (t: Throwable) {
      // Logs the path, existence and permission flags to help diagnose failed writes or deletes.
      Logger.error(t, "Failed to modify autorun plist")
      Logger.warn("Autorun plist path: $plist")
      Logger.warn("Autorun plist exists: ${plist.exists()}")
      Logger.warn("Autorun plist permissions: canRead=${plist.canRead()}, canWrite=${plist.canWrite()}, canExecute=${plist.canExecute()}")
    }
  }

  override fun ensureStartMenuShortcut(enabled: Boolean) {
    // don't have to
  }

  override fun unsafeOpenPath(path: Path) {
    // open -R reveals the path in Finder rather than opening it.
    tryRunSystemExecutable("open", "-R", path.toString())
  }

  override suspend fun unsafeEditFile(path: Path) {
    // open -t opens the file in the default text editor.
    tryRunSystemExecutable("open", "-t", path.toString())
  }

  override suspend fun unsafeOpenUrl(url: String) {
    // Falls back to the base implementation only when running open reports failure.
    if (tryRunSystemExecutable("open", url)) return
    Logger.info("Failed to use 'open' to open $url, trying to find browser executable")
    super.unsafeOpenUrl(url)
  }

  override val fileManagerName: String
    get() = "Finder"

  override fun openSystemProxySettings() {
    // Runs asynchronously, so the caller does not wait for the settings window.
    launch {
      // At kernel version 13.0 or above the settings URL is opened with open. Below that,
      // AppleScript drives System Preferences.
      if (OS.kernelVersion >= BuildNumber("13.0")) {
        tryRunSystemExecutable("open", "x-apple.systempreferences:com.apple.Network-Settings.extension?Proxies")
      } else {
        processRunner.forkProcessNoWait(
          File("/usr/bin/osascript"),
          listOf(
            "-e",
            """tell application "System Preferences"
activate
reveal anchor "Proxies" of pane id "com.apple.preference.network"
end tell"""
          )
        )
      }
    }
  }

  override fun profileFiles(): List<Path> {
    // Example: SHELL=/bin/zsh gives [~/.zprofile]; SHELL=/bin/bash with only ~/.bash_login present
    // gives [~/.bash_login]. Any other shell, or a missing SHELL, gives [~/.profile].
    val shell = shellEnvironment["SHELL"]
    if (shell != null) {
      if (shell.endsWith("bash")) {
        // ifExists yields null for a missing file, so the first existing file wins. ~/.profile is
        // the last choice and is returned even when it is absent.
        val profile = StandardPaths.home.resolve(".bash_profile").ifExists()
                      ?: StandardPaths.home.resolve(".bash_login").ifExists()
                      ?: StandardPaths.home.resolve(".profile")
        return listOf(profile)
      } else if (shell.endsWith("zsh")) {
        return listOf(StandardPaths.home.resolve(".zprofile"))
      }
    }
    Logger.debug("Can't find profile, unknown shell $shell")
    return listOf(StandardPaths.home.resolve(".profile"))
  }
}
