/*
 * Turns the agent's disk-usage stream into the shared leftover-folders state. Each leftover tool
 * is listed with no folders, a size of 0 and the earliest possible instant, and the total is null.
 * The clean actions are launched in the environment's scope and are not awaited, and the event
 * generator goes unused.
 */
package com.jetbrains.toolbox.viewmodel.diskUsage.remote

import com.jetbrains.toolbox.agent.network.mappers.toDto
import com.jetbrains.toolbox.agent.network.mappers.toLeftoverTool
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import okio.Path

/**
 * The leftover IDE folders of a remote environment, as its agent reports them. The agent sends
 * no folders or sizes per tool, and its files can't be shown in this machine's file manager.
 */
class RemoteLeftoverIDEDirectoriesViewModel(
  private val diskUsageService: DiskUsageService,
  private val envCoroutineScope: CoroutineScope,
  publishCoroutineScope: CoroutineScope,
) : LeftoverIDEDirectoriesViewModel {

  /**
   * Eagerly starts collecting in the publish scope as soon as the object is built. The list stays
   * empty until the agent's first report arrives.
   */
  override val state: StateFlow<LeftoverIDEDirectoriesViewState> = diskUsageService.diskUsage()
    .map { diskUsage ->
      LeftoverIDEDirectoriesViewState(null, diskUsage.leftovers.map {
        LeftoverIDEDirectoriesViewState.ToolWithInfo(it.toLeftoverTool(), emptyList(), FileSize(0), Instant.DISTANT_PAST)
      })
    }
    .stateIn(publishCoroutineScope, SharingStarted.Eagerly, LeftoverIDEDirectoriesViewState(null, emptyList()))

  override fun cleanLeftoverDirectories(leftoverTool: LeftoverTool, eventGenerator: UIGenerator) {
    envCoroutineScope.launch { diskUsageService.cleanLeftoverDirectories(leftoverTool.toDto()) }
  }

  override fun cleanAllLeftoverDirectories(eventGenerator: UIGenerator) {
    envCoroutineScope.launch { diskUsageService.cleanAllLeftoverDirectories() }
  }

  /**
   * Every call throws IllegalStateException, which is why the return type is Nothing.
   */
  override fun openInFileManager(path: Path): Nothing = error("method is not supported")
}
