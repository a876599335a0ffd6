package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.common.io.FileSize
import kotlinx.coroutines.flow.StateFlow

/**
 * A diskspace usage data source.
 *
 * Provides a state flow that should be kept up to date via calling [update].
 */
interface DiskUsageManager {

  /**
   * The resulted [DiskUsage] state
   */
  val state: StateFlow<DiskUsage>

  /**
   * What the manager is doing right now, published alongside state.
   */
  val status: StateFlow<Status>

  /**
   * Status of the disk usage probe
   */
  sealed class Status {

    // No update or clean-up is running.
    data object Idle : Status()

    // An update is populating state.
    data object Scanning : Status()

    // Plain class, not data class: equality is by identity, so StateFlow emits every new instance
    // even with equal fields. totalSize is nullable and consumers must handle its absence.
    class Cleaning(val target: Target, val directoryCount: Int, val totalSize: FileSize?) : Status() {
      /**
       * One value per clean-up method: cache, leftover directories, backups.
       */
      enum class Target {
        DOWNLOAD_CACHE,
        LEFTOVER_IDE_DIRECTORIES,
        BACKUP_DIRECTORIES
      }
    }
  }

  /**
   * Starts an update procedure to populate [state] with information.
   * Only one update can run at a time. Re-entrant calls should wait for earlier ones instead of starting another one.
   * It must be possible to restart a new update immediately, after one has finished.
   *
   * @param force if false, update won't run when an update has recently populated [state], where recency is an implementation detail.
   * If true, the update procedure will be run.
   */
  suspend fun update(force: Boolean)

  /**
   * Cleans up the global download cache directory
   */
  suspend fun cleanUpDownloadCache(force: Boolean)

  /**
   * Cleans up all the leftover app-managed IDE data directories of the given [category]
   *
   * @param category category of leftover data to remove,
   *                 a null value means "any category"
   */
  suspend fun cleanUpLeftoverDirectories(category: LeftoverTool? = null)

  /**
   * Cleans up the IDE backup directories.
   *
   * @param force
   *  - When true, all backup directories should be removed, regardless where they are located.
   *  - When false, backup directories stored in [com.jetbrains.toolbox.tools.model.BuildType.DEBUG] and all stored backups beyond the threshold should be removed.
   */
  suspend fun cleanUpBackups(force: Boolean)
}
