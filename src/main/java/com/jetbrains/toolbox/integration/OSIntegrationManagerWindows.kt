/*
 * Windows implementation of OS integration. It installs the running application into the "bin"
 * folder under the Toolbox data location, registers the "jetbrains" protocol handler, start menu
 * shortcut and autorun entry, opens paths, URLs and proxy settings, and appends to the user PATH
 * in the registry. Installing goes through safeInstall. It copies the application into a
 * timestamped sibling, swaps it with the current folder using rename/moveFile, updates the
 * uninstall registry entry and deletes the previous build. The shortcut and autorun changes are
 * guarded by isAllowedToModifyAutostartOrStartMenu.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.io.moveRecursively
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.shell.ShellEnvironment

import java.io.IOException

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

class OSIntegrationManagerWindows(
    override val fileSystem: FileSystem,
    override val commandLine: CommandLine,
    override val coroutineScope: CoroutineScope,
    override val logFile: Path,
    override val shellEnvironment: ShellEnvironment
) : OSIntegrationManagerImpl() {

  override fun install(installTarget: Path?) {
    val installDir = StandardPaths.toolboxDataLocation.resolve("bin")
    if (installTarget != null) {
      Logger.error(
          "Install target '$installTarget' is ignored. " + "Installing into default path: '$installDir'"
      )
    }
    // runProduct runs before the failure check, so it also runs when isUpdated is false; only
    // afterwards is the failure reported through errorResult.
    val isUpdated = safeInstall(installDir)
    runProduct(installDir, isUpdated)
    if (!isUpdated) errorResult("Failed to install")
  }

  override fun uninstall() {
    Win32Integration.removeStartMenuShortcut()
    Win32Integration.removeAutoRunEntry()
    Win32Integration.unregisterProtocolHandler("jetbrains")
    Win32Integration.deleteRegKey(
        Win32Registry.Hive.HKCU,
        "Software\\JavaSoft\\Prefs\\JetBrains\\jetprofile"
    )
    Win32Integration.deleteRegKey(
        Win32Registry.Hive.HKCU,
        "Software\\JavaSoft\\Prefs\\JetBrains\\privacy_policy"
    )
  }

  override fun ensureOSIntegration(runOnStartup: Boolean, startMenuShortcut: Boolean) {
    // After a failed update nothing is re-registered. Past this point the protocol handler is
    // registered without the permission check that guards the shortcut and autorun.
    if (commandLine.isUpdateFailed) return
    Win32Integration.registerProtocolHandler("jetbrains", OS.applicationExecutable!!)
    // ensureStartMenuShortcut and ensureAutorun repeat this check themselves, so they stay guarded
    // when called directly.
    if (!isAllowedToModifyAutostartOrStartMenu()) return
    ensureStartMenuShortcut(startMenuShortcut)
    ensureAutorun(runOnStartup)
  }

  override fun ensureAutorun(enabled: Boolean) {
    if (!isAllowedToModifyAutostartOrStartMenu()) return
    if (enabled) Win32Integration.ensureAutoRunEntry()
    else Win32Integration.removeAutoRunEntry()
  }

  override fun ensureStartMenuShortcut(enabled: Boolean) {
    if (!isAllowedToModifyAutostartOrStartMenu()) return
    if (enabled) Win32Integration.ensureStartMenuShortcut()
    else Win32Integration.removeStartMenuShortcut()
  }

  override fun unsafeOpenPath(path: Path) {
    Win32Integration.openExplorerAndSelect(path.toString())
  }

  override suspend fun unsafeOpenUrl(url: String) {
    // The empty "" is the window-title argument of start, so the quoted URL is taken as the
    // target. URLs that cannot be quoted safely, or a failed cmd run, fall back to the superclass.
    if (isQuotableForCmd(url) && tryRunSystemExecutable("cmd", "/c", """start "" "$url"""")) return
    Logger.info("Failed to use 'cmd /c start' to open $url, trying to find browser executable")
    super.unsafeOpenUrl(url)
  }

  /**
   * Inside a double-quoted cmd.exe argument only quotes, `%` expansions and control characters
   * can change how the rest of the line is parsed.
   */
  private fun isQuotableForCmd(url: String): Boolean =
      url.none { it == '"' || it == '%' || it.isISOControl() }

  override val fileManagerName: String
    get() = "Explorer"

  override fun openSystemProxySettings() {
    launch {
      val version = OS.kernelVersion
      // Kernel 10 and later open the ms-settings proxy page. Older kernels launch Control Panel
      // with an Internet Options applet argument, and give up with a warning if "control" is not
      // found.
      if (version >= BuildNumber("10")) tryRunSystemExecutable("cmd", "/c", "start", "ms-settings:network-proxy")
      else {
        val controlPanel = shellEnvironment.findExecutable("control")
        if (controlPanel == null) {
          Logger.warn("Can not find Control Panel executable")
          return@launch
        }
        Processes.forkProcessNoWait(
            controlPanel,
            listOf("inetcpl.cpl,,4"),
            runAs = RunAsMode.RunAsUser
        )
      }
    }
  }

  private fun safeInstall(installDir: Path): Boolean =
      try {
        val applicationDir = StandardPaths.applicationDir
        Logger.info("Update: installing application from $applicationDir to $installDir")
        // The timestamp keeps names unique per run, for example ".../bin" at epoch second 123
        // gives ".../bin.new123".
        val newDir = ("$installDir.new" + Clock.System.now().epochSeconds).toPath()
        val oldDir = ("$installDir.old" + Clock.System.now().epochSeconds).toPath()
        kotlin
            .runCatching {
              installDir.parent
                  ?.let { fileSystem.list(it) }
                  ?.filter { it.name.startsWith("bin.new") || it.name.startsWith("bin.old") }
                  ?.forEach { fileSystem.deleteRecursively(it) }
            }
            .onFailure { Logger.warn(it, "Update: unable to remove old directories") }
        // A failed copy is reported through errorResult. Any Throwable escaping these steps
        // reaches the outer catch, which logs it and returns false.
        kotlin.runCatching { fileSystem.copyRecursively(applicationDir, newDir) }
            .getOrElse {
              errorResult("Update: unable to copy files to $newDir, terminating update: ${it.message}", it)
            }
        // The current install is moved aside only if it exists, so a first install skips this
        // step.
        if (fileSystem.exists(installDir) && !rename(installDir, oldDir)) {
          errorResult("Update: unable to rename $installDir to $oldDir, terminating update")
        }
        if (!rename(newDir, installDir)) {
          // The old build is moved back so installDir is not left missing.
          rename(oldDir, installDir)
          errorResult("Update: unable to rename $newDir to $installDir, terminating update")
        }

        // Update the version and size shown in the uninstall entry
        kotlin
            .runCatching {
              Win32Integration.writeRegValue(
                  Win32Registry.Hive.HKCU,
                  "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Toolbox",
                  "DisplayVersion",
                  Build.buildNumber.toString()
              )
              // The size is measured after the swap, so it is the new build's size in KiB. It is
              // written only when positive. Registry failures here are logged and do not fail the
              // install.
              val oldBuildSize = fileSystem.calculateSizeRecursively(installDir).kibibytes
              if (oldBuildSize > 0)
                  Win32Integration.writeRegValue(
                      Win32Registry.Hive.HKCU,
                      "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Toolbox",
                      "EstimatedSize",
                      oldBuildSize.toString()
                  )
            }
            .onFailure { Logger.info(it) }

        // Deleting the old build is best-effort; anything left behind is removed by the cleanup
        // step on the next install.
        try {
          fileSystem.deleteRecursively(oldDir)
        } catch (e: Exception) {
          Logger.warn(e, "Unable to delete old build: '$oldDir'")
        }
        Logger.info("Update: successfully updated $installDir, restarting from it")
        true
      } catch (t: Throwable) {
        Logger.error(t, "Failed to install application")
        false
      }

  /**
   * Tries the move up to `attempts` times, pausing for `delay` after each failed attempt. Because
   * runCatching is inline, `return true` exits rename itself after the first success.
   */
  private fun rename(from: Path, to: Path, attempts: Int = 5, delay: Duration = 1.seconds): Boolean {
    // With the defaults there are 5 tries, and the sleep also follows the last failure. A move
    // that never succeeds therefore returns false after about 5 seconds.
    repeat(attempts) {
      kotlin
          .runCatching {
            moveFile(from, to)
            return true
          }
          .onFailure { t ->
            Logger.warn(t, "Failed to move $from -> $to (attempt #${it + 1})")
            Thread.sleep(delay.inWholeMilliseconds)
          }
    }
    return false
  }

  private fun moveFile(from: Path, to: Path) {
    try {
      // If the atomic move throws IOException, each direct child of from is moved to the same name
      // under to. Errors from this fallback propagate to rename, which retries.
      fileSystem.atomicMove(from, to)
    } catch (e: IOException) {
      Logger.warn("Failed to move $from -> $to atomically. Fall back to recursive move.")
      fileSystem.list(from).forEach { item ->
        fileSystem.moveRecursively(item, to.resolve(item.name))
      }
    }
  }

  companion object {

    /**
     * Returns null when newEntry is already present, compared case-insensitively. Otherwise empty
     * entries are dropped and each entry is followed by the separator. For example, "C:\a;;C:\b"
     * plus "C:\c" gives "C:\a;C:\b;C:\c;", and adding "c:\A" to "C:\a" gives null. The trailing
     * separator splits into an empty element next time, which the filter removes.
     */
    internal fun appendToPath(oldPath: String, newEntry: String): String? {
      val pathElements = oldPath.split(StandardPaths.pathSeparator)
      if (pathElements.any { it.equals(newEntry, ignoreCase = true) }) return null
      return (pathElements + newEntry)
          .filter { it.isNotEmpty() }
          .joinToString("") { "$it${StandardPaths.pathSeparator}" }
    }
  }

  override fun addLocationToPath(location: Path): Boolean {
    val locationToAdd = location.toString()
    val userPath =
        Win32Integration.readRegValue(Win32Registry.Hive.HKCU, "Environment", "Path") ?: ""
    val newUserPath = appendToPath(userPath, locationToAdd)
    if (newUserPath == null) {
      Logger.debug("The `$location` location is already in the user PATH (`$userPath`)")
      // A location that is already present counts as success and leaves the registry untouched.
      return true
    }
    Win32Integration.writeRegValue(Win32Registry.Hive.HKCU, "Environment", "Path", newUserPath)
    Logger.debug("The `$location` location is added to the user PATH (`$userPath`)")
    return true
  }
}
