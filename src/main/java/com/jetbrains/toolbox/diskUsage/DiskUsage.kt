package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Data class containing information about diskspace usage by the app.
 *
 * @property downloadCache optional description of usage the download cache directory
 * @property leftoverIDEDirectories mapping of paths to various directories containing files of certain categories
 * @property backups mapping of paths to various directories containing file backups of certain categories
 */
@Serializable
data class DiskUsage(
  val downloadCache: DirectoryDiskUsage? = null,
  val leftoverIDEDirectories: CategoryDiskUsage<LeftoverTool> = CategoryDiskUsage.empty(),
  val backups: CategoryDiskUsage<ChannelId> = CategoryDiskUsage.empty(),
) {

  /**
   * Union of the leftover, backup and download cache usages; equal entries collapse into one, and
   * a null downloadCache adds nothing.
   */
  fun knownDirectoryDiskUsages() : Set<DirectoryDiskUsage> {
    return leftoverIDEDirectories.knownDirectoryDiskUsages() +
      backups.knownDirectoryDiskUsages() +
      setOfNotNull(downloadCache)
  }

  /**
   * Same union as above, but of paths only, so a directory listed under several categories appears
   * once.
   */
  fun knownDirectoryPaths(): Set<Path> {
    return leftoverIDEDirectories.knownDirectoryPaths() + backups.knownDirectoryPaths() + setOfNotNull(
      downloadCache?.path)
  }
}
