/*
 * Sends desktop requests onward: paths go to the OS integration manager and URLs go to the URL
 * handler.
 */
package com.jetbrains.toolbox.gateway.os

import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import java.net.URL
import okio.Path.Companion.toOkioPath

class LocalDesktopManagerImpl(
  private val osIntegration: OSIntegrationManager,
  private val urlHandler: UrlHandler,
) : LocalDesktopManager {
  override fun openPath(path: java.nio.file.Path) {
    // Converts the java.nio path to an okio Path, the type the integration manager accepts.
    osIntegration.openPath(path.toOkioPath())
  }

  override fun openUrl(url: URL) {
    urlHandler.openUrl(url)
  }
}
