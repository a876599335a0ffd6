/*
 * A URL stream handler that opens each URL as an OkioResourceConnection, passing itself, and so
 * its fs file system, to that connection.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import okio.FileSystem

internal class OkioResourceHandler(val fs: FileSystem): URLStreamHandler() {
  override fun openConnection(u: URL?): URLConnection {
    // A null URL throws IllegalArgumentException with the message "url == null" before any
    // connection is built.
    return OkioResourceConnection(requireNotNull(u) { "url == null" }, this)
  }
}
