package com.jetbrains.toolbox.platform.resource.jvm

import com.jetbrains.toolbox.platform.resource.ResourceReader

internal data class JvmResourceReader(
  private val classLoader: ClassLoader,
  private val resourcePathPrefix: String
) : ResourceReader {
  /**
   * The prefix is joined as is, with no separator added, e.g. images/ + cpu.svg.
   */
  override fun readBytes(resourcePath: String): ByteArray? = tryReadBytes(classLoader, resourcePathPrefix + resourcePath)
}
