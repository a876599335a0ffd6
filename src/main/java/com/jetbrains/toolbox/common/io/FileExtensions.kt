/*
 * Resolves a relative path against a root directory and rejects any result that falls outside that
 * root; also adds a / operator for building File paths.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.platform.OS

import java.io.File

private val invalidSymbolsRegex = "\\.\\.|~".toRegex()

operator fun File.div(path: String): File = File(this, path)

fun getPathUnderRootDirectory(rootDirectory: File, relativePath: String): File {
  assertNotMainThread("java.io.File.canonicalPath")
  // Any ".." or "~" anywhere is rejected, even inside a name such as "a..b".
  if (invalidSymbolsRegex.containsMatchIn(relativePath)) {
    throw IllegalArgumentException("Invalid symbols in path: $relativePath")
  } else if (File(relativePath).isAbsolute) {
    throw IllegalArgumentException("Specified path is absolute, but expected relative path to install directory: $relativePath")
  }
  // canonicalPath resolves symbolic links, so a link inside the root that points outside it fails
  // the check below.
  val absolutePath = File(rootDirectory, relativePath).canonicalPath
  val baseInstallDirPath = rootDirectory.canonicalPath
  // The trailing separator stops a sibling such as /opt/app2 from passing as under /opt/app; a
  // root that already ends in a separator, like /, is used as is.
  val basePrefix = if (baseInstallDirPath.endsWith(File.separator)) baseInstallDirPath else baseInstallDirPath + File.separator
  // Case is ignored only on Windows, and the root itself is accepted as a result.
  if (!absolutePath.equals(baseInstallDirPath, ignoreCase = OS.isWindows) &&
      !absolutePath.startsWith(basePrefix, ignoreCase = OS.isWindows)) {
    throw IllegalStateException("Resulting path '$absolutePath' must be strictly under '${rootDirectory.path}'")
  }
  return File(absolutePath)
}
