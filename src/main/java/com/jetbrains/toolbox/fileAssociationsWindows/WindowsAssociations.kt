package com.jetbrains.toolbox.fileAssociationsWindows

import okio.Path

interface WindowsAssociations {
  fun registerOpenableApp(appId: String, entryPoint: Path, args: List<String>, progId: String)

  fun checkOpenableApp(appId: String, entryPoint: Path, args: List<String>, progId: String): OpenableAppRegistration

  /**
   * Takes only appId, so appId alone must identify what registerOpenableApp stored.
   */
  fun deregisterOpenableApp(appId: String)

  fun addAppToExtensionHandlers(ext: String, progId: String)
  fun checkExtensionHandler(ext: String, progId: String): Boolean
  fun removeAppFromExtensionHandlers(ext: String, progId: String)

  fun notifyShellAboutChangedAssociations()
}
