package com.jetbrains.toolbox.diskUsage

import okio.Path

/**
 * Supplies leftover directory paths grouped by their LeftoverTool category.
 */
interface LeftoverIDEDirectoryProvider {
  /**
   * Entries of leftover IDE dir types and a set of paths of directories of the given type.
   */
  fun getLeftoverIDEDirectoryPaths(): Map<LeftoverTool, Set<Path>>
}
