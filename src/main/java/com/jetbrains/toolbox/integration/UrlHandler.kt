package com.jetbrains.toolbox.integration

import java.net.URI
import java.net.URL

interface UrlHandler {
  /**
   * Tries to open `url` in a web browser.
   */
  fun openUrl(url: String)

  /**
   * Tries to open `url` in a web browser.
   */
  fun openUrl(url: URL) {
    // Delegates to the String overload.
    openUrl(url.toString())
  }

  /**
   * Tries to open `uri` in an external program.
   */
  fun openUri(uri: URI)
}
