/*
 * Implements ResourceReader on a class loader by adding a fixed prefix to each path and reading
 * the whole stream, or giving null when the loader finds no resource.
 */
package com.jetbrains.toolbox.platform.resource.jvm

import com.jetbrains.toolbox.platform.resource.ResourceReader
import java.io.InputStream

internal data class JvmResourceReader(
  private val classLoader: ClassLoader,
  private val resourcePathPrefix: String
) : ResourceReader {
  override fun readBytes(resourcePath: String): ByteArray? = tryReadBytes(classLoader, resourcePathPrefix + resourcePath)
}

/**
 * Takes the class loader of the receiver's runtime class, so lookups depend on where that class
 * was loaded from.
 */
fun Any.jvmResourceReader(resourcePathPrefix: String = "images/"): ResourceReader =
    JvmResourceReader(javaClass.classLoader, resourcePathPrefix)

/**
 * use closes the stream once the bytes are read.
 */
internal fun tryReadBytes(classLoader: ClassLoader, resourcePath: String) =
    classLoader.getResourceAsStream(resourcePath)?.use(InputStream::readBytes)
