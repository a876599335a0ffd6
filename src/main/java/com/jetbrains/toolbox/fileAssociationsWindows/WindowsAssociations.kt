/*
 * Contract for registering a ProgID as an openable application, linking it to file extensions and
 * undoing both, with check methods that report the current state.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import okio.Path

interface WindowsAssociations {
  fun registerOpenableApp(progId: String, exePath: Path, args: List<String>?, friendlyAppName: String)

  fun checkOpenableApp(progId: String, exePath: Path, args: List<String>?, friendlyAppName: String): OpenableAppRegistration

  /**
   * Takes only progId, so progId alone must identify what registerOpenableApp stored.
   */
  fun deregisterOpenableApp(progId: String)

  /**
   * Extensions are passed without the leading dot, for example "txt" rather than ".txt".
   */
  fun addAppToExtensionHandlers(progId: String, extensionWithoutDot: String)
  fun checkExtensionHandler(progId: String, extensionWithoutDot: String): Boolean
  fun removeAppFromExtensionHandlers(progId: String, extensionWithoutDot: String)

  fun notifyShellAboutChangedAssociations()
}
