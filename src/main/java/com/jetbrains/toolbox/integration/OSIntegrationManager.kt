/*
 * Declares the operating-system hooks for launching the app, opening paths, files and proxy
 * settings, reporting log and install locations, and adding locations to PATH.
 */
package com.jetbrains.toolbox.integration

import okio.Path

interface OSIntegrationManager {
  fun runToolboxApp(): Boolean

  val logFile: Path
  val applicationExecutable: Path
  val installationPath: Path
  fun openLogFile()
  fun openPath(path: Path)
  fun editFile(path: Path)
  val fileManagerName: String
  fun openSystemProxySettings()

  fun addLocationToPath(location: Path): Boolean
}
