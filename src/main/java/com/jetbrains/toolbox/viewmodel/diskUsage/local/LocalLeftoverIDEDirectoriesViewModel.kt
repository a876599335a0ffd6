/*
 * Turns the disk usage manager's state into the view state for leftover IDE directories and
 * forwards user actions back to the managers. Construction launches diskUsageManager.update(false)
 * in the given scope, and state is the manager's state flow mapped through toViewState. The two
 * cleanup actions log a usage event and then ask the manager to delete, both inside a coroutine
 * launched in the scope. Opening a path logs an event and calls the OS integration directly on the
 * caller's thread.
 */
package com.jetbrains.toolbox.viewmodel.diskUsage.local

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.io.sum
import com.jetbrains.toolbox.diskUsage.DiskUsage
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import okio.Path
import org.tinylog.kotlin.Logger

class LocalLeftoverIDEDirectoriesViewModel(
  private val diskUsageManager: DiskUsageManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val statisticsManager: StatisticsManager,
  private val scope: CoroutineScope,
) : LeftoverIDEDirectoriesViewModel {

  init {
    scope.launch {
      diskUsageManager.update(false)
    }
  }

  /**
   * Read from the OS integration on the first toViewState call and then reused for every later
   * view state.
   */
  private val fileManagerName: String by lazy {
    osIntegrationManager.fileManagerName
  }

  override val state: StateFlow<LeftoverIDEDirectoriesViewState> = diskUsageManager.state.mapState { diskUsage ->
    toViewState(diskUsage)
  }

  /**
   * The event carries the tool id and its version wrapped as a BuildNumber, and it is logged
   * before deletion starts.
   */
  override fun cleanLeftoverDirectories(leftoverTool: LeftoverTool, eventGenerator: UIGenerator) {
    scope.launch {
      statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
        action = UIAction.DELETE
        generator = eventGenerator
        tool = leftoverTool.toolId
        version = BuildNumber(leftoverTool.version)
      }
      diskUsageManager.cleanUpLeftoverDirectories(leftoverTool)
    }
  }

  /**
   * The event is flagged with all = true instead of naming a tool, and the manager is called with
   * no argument.
   */
  override fun cleanAllLeftoverDirectories(eventGenerator: UIGenerator) {
    scope.launch {
      statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
        action = UIAction.DELETE
        generator = eventGenerator
        all = true
      }
      diskUsageManager.cleanUpLeftoverDirectories()
    }
  }

  /**
   * Nothing is launched here, so the logging and the open request both run on the calling thread.
   */
  override fun openInFileManager(path: Path) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
      action = UIAction.SHOW
      generator = UIGenerator.MOUSE
    }
    Logger.debug("Opening file manager for $path")
    osIntegrationManager.openPath(path)
  }

  private fun toViewState(diskUsage: DiskUsage): LeftoverIDEDirectoriesViewState {
    val tools = mutableListOf<LeftoverIDEDirectoriesViewState.ToolWithInfo>()
    for ((tool, directories) in diskUsage.leftoverIDEDirectories.entries) {
      val paths = directories.map { it.path.toString() }
      val totalSize = directories.map { it.size }.sum()
      // A tool with no directories gets DISTANT_PAST, which places it first after sorting.
      val lastModifiedAt = directories.maxOfOrNull { it.lastModifiedAt } ?: Instant.DISTANT_PAST

      tools.add(
        LeftoverIDEDirectoriesViewState.ToolWithInfo(tool, paths, totalSize, lastModifiedAt)
      )
    }
    // Sorts in ascending order, so older leftovers come first. Tools modified at times 5 and 2 end
    // up ordered 2, then 5. The sort is stable, so tools with equal times keep the map's iteration
    // order.
    val toolInfo = tools.sortedBy { it.lastModifiedAt }

    return LeftoverIDEDirectoriesViewState(fileManagerName, toolInfo)
  }
}
