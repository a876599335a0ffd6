package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.SharedFlow
import okio.Path

/**
 * Interface used to queue a launch request to a specific tool.
 *
 */
interface ToolLauncher {
  /**
   * Emits the tool being launched and the parameters used to launch it.
   */
  val toolLaunch: SharedFlow<ToolLaunch>

  /**
   * Used to launch a tool.
   *
   * @param id the tool id
   * @param version optional parameter used to identify the specific version
   * @param skipLaunchingToolWhenInstalled optional flag, false by default
   * @param mode optionally specify the running mode: either as regular user or as an administrator
   * @param arguments optionally specify the arguments that will be passed to the launched tool
   */
  fun launchTool(
    channelId: ChannelId,
    projectPath: String? = null,
    wait: Boolean = false,
    runAs: RunAsMode? = null,
    launchArguments: List<String>? = null,
  ): Deferred<Unit>

  /**
   * Launches a particular binary of a tool.
   */
  fun launchChildTool(path: Path, arguments: List<String>, runAs: RunAsMode): Deferred<Unit>

  /**
   * Emitted on toolLaunch. It pairs the launched tool with the exact process parameters used for
   * that launch.
   */
  data class ToolLaunch(val tool: InstalledTool, val processParameters: ProcessParameters)
}
