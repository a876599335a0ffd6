/*
 * Lists installed Windows applications by reading the Uninstall registry keys. scan walks HKCU and
 * then HKLM, each with and without the Wow6432 flag, and reads each app's values through
 * readValue. getPathsToScan and findApp both run a fresh scan on every call.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.registrationWindows.model.InstalledWindowsApp
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.PathToScan
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class WindowsInstalledAppScannerImpl(
  private val win32Registry: Win32Registry
) : WindowsInstalledAppScanner, LocalToolPathProvider {

  companion object {
    private const val UNINSTALL_REGISTRY_PATH = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall"
  }

  /**
   * Each found app's directory becomes a path to scan.
   */
  override fun getPathsToScan(): List<PathToScan> = scan().map { PathToScan(it.installationDirectory, 0) }

  fun scan(): Set<InstalledWindowsApp> {
    val apps = mutableSetOf<InstalledWindowsApp>()

    try {
      for (hive in listOf(Win32Registry.Hive.HKCU, Win32Registry.Hive.HKLM)) {
        for (useWow6432 in listOf(true, false)) {
          val appNames = win32Registry.listKeys(hive, UNINSTALL_REGISTRY_PATH, useWow6432)

          for (appName in appNames) {
            try {
              // A missing InstallLocation skips the app; only an empty one falls back to
              // DisplayIcon.
              val installLocation = readValue(hive, appName, useWow6432, "InstallLocation") ?: continue
              // Without an install location, fall back to two levels above the display icon
              val installDir = if (installLocation.isNotEmpty()) {
                installLocation.trim('"').toPath()
              } else {
                val displayIcon = readValue(hive, appName, useWow6432, "DisplayIcon")
                // Example: DisplayIcon C:\Apps\X\bin\x.exe gives C:\Apps\X.
                displayIcon?.toPath()?.parent?.parent
              } ?: continue

              val managedByToolbox = readValue(hive, appName, useWow6432, "ManagedByToolbox")
              // Only apps that have a ManagedByToolbox value get a build number.
              val extensionBuild = managedByToolbox?.let { BuildNumber(it) }
              val uninstallString = readValue(hive, appName, useWow6432, "UninstallString")

              apps.add(InstalledWindowsApp(appName, extensionBuild, installDir, uninstallString))
            } catch (t: Throwable) {
              Logger.debug(t, "Failed to process $appName from $hive registry (wow6432=$useWow6432)")
            }
          }
        }
      }
    } catch (t: Throwable) {
      // An outer failure, such as listKeys throwing, stops the remaining hives and views but still
      // returns the apps gathered so far.
      Logger.error(t, "Failed to list $UNINSTALL_REGISTRY_PATH: ${t.message}")
    }

    return apps
  }

  override fun findApp(installationDirectory: Path): InstalledWindowsApp? {
    val installedApps = scan()

    // Matches by equality of okio Path values.
    val relevantApps = installedApps.filter { it.installationDirectory == installationDirectory }

    // Prefers a match with an uninstall string. For example, an HKCU entry without one loses to an
    // HKLM entry that has one. Otherwise it returns the first match in insertion order, or null.
    return relevantApps.firstOrNull { it.uninstallString != null } ?: relevantApps.firstOrNull()
  }

  private fun readValue(
    hive: Win32Registry.Hive,
    appName: String,
    useWow6432: Boolean,
    valueName: String,
  ): String? = win32Registry.readValue(hive, "$UNINSTALL_REGISTRY_PATH\\$appName", valueName, useWow6432)
}
