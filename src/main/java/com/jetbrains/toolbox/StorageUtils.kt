package com.jetbrains.toolbox

import okio.Path

/**
 * Helper to get the storage space available for a given path.
 */
interface StorageUtils {

  /**
   * Returns the available storage for the given path, creating it if specified.
   */
  fun getFreeSpace(path: Path, create: Boolean): Long
}
