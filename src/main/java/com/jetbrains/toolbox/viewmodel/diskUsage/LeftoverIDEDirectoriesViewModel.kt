package com.jetbrains.toolbox.viewmodel.diskUsage

import com.jetbrains.toolbox.diskUsage.LeftoverTool
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import kotlinx.coroutines.flow.StateFlow
import okio.Path

/**
 * The leftover IDE folders screen: folders that uninstalled or old IDE versions left behind.
 */
interface LeftoverIDEDirectoriesViewModel {
  val state: StateFlow<LeftoverIDEDirectoriesViewState>

  fun cleanLeftoverDirectories(leftoverTool: LeftoverTool, eventGenerator: UIGenerator)

  fun cleanAllLeftoverDirectories(eventGenerator: UIGenerator)

  fun openInFileManager(path: Path)
}
