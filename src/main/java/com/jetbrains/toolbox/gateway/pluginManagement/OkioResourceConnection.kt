package com.jetbrains.toolbox.gateway.pluginManagement

import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import okio.Path.Companion.toPath
import okio.buffer

/**
 * A connection to the file that the URL's path names in the handler's file system.
 */
internal class OkioResourceConnection(url: URL, private val handler: OkioResourceHandler) : URLConnection(url) {
  override fun connect() {
    connected = true
  }

  override fun getInputStream(): InputStream = handler.fs.source(url.path.toPath()).buffer().inputStream()
}
