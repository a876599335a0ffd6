/*
 * Implements UrlHandler by passing both URL strings and URIs, as strings, to
 * OSIntegrationManagerImpl.openUrl.
 */
package com.jetbrains.toolbox.integration

import java.net.URI

internal class UrlHandlerImpl(private val osIntegrationManager: OSIntegrationManagerImpl) : UrlHandler {
  override fun openUrl(url: String) {
    osIntegrationManager.openUrl(url)
  }

  override fun openUri(uri: URI) {
    openUrl(uri.toString())
  }
}
