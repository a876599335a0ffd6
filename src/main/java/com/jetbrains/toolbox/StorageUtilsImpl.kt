package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread

import java.io.File

import okio.Path

class StorageUtilsImpl : StorageUtils {

  /**
   * Returns the available storage for the given path, creating it if specified.
   */
  override fun getFreeSpace(path: Path, create: Boolean): Long {
    prepare(path, create)
    // If the path is missing and create is false, usableSpace returns 0.
    return path.toFile().usableSpace
  }

  private fun prepare(path: Path, create: Boolean) {
    // Touches the file system, so it must not run on the main thread.
    assertNotMainThread()
    val pathFile: File = path.toFile()
    if (!pathFile.exists() && create) {
      pathFile.mkdirs()
    }
  }
}
