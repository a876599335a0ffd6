package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolTerminator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * A [ToolTerminator] implementation that asks [EnterpriseIntelliJToolRestarter] whether the termination
 * of a tool may proceed.
 *
 * If the response requests a relaunch, the terminator launches a background task that monitors the channel
 * associated with the tool instance. It waits for it to return to the [ChannelState.Idle] state and then
 * re-launches the tool.
 *
 * @param enterpriseIntelliJToolRestarter Decides whether the termination may proceed and whether to relaunch
 * @param toolManager Manager providing the tool model and channel states
 * @param processLauncher Component responsible for launching the tool
 * @param coroutineScope Scope in which the relaunch coroutine is launched
 * @param updates Enterprise tool updates passed to the restarter
 */
class EnterpriseToolTerminator(
  private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter,
  private val toolManager: ToolManager,
  private val processLauncher: ProcessLauncher,
  private val coroutineScope: CoroutineScope,
  private val updates: EnterpriseToolUpdates,
) : ToolTerminator {
  override suspend fun terminate(toolInstance: ToolInstance): Boolean {
    val response = enterpriseIntelliJToolRestarter.canProceed(
      toolInstance = toolInstance,
      updates = updates,
    )
    Logger.info { "Proceeding the termination of the tool ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} with response: $response." }
    if (response.shouldRelaunchTool) {
      // This runs detached in coroutineScope, so terminate returns before any relaunch. It starts
      // whenever shouldRelaunchTool is set, whatever canProceed says.
      coroutineScope.launch {
        // This finds the first channel holding the same toolId and buildNumber. If none matches,
        // the relaunch is skipped.
        val channelState = toolManager.model.value.entries.firstNotNullOfOrNull { (id, channelState) ->
          channelState.toToolInstanceOrNull()?.takeIf {
            it.tool.toolId == toolInstance.tool.toolId && it.tool.buildNumber == toolInstance.tool.buildNumber
          }?.let { id }
        } ?: return@launch
        // A missing channel state also skips the relaunch. If the channel never becomes Idle, this
        // coroutine waits until the scope is cancelled.
        val installedTool = toolManager.channelState[channelState]

        // wait for the channel to return to idle
        installedTool?.takeWhile { it !is ChannelState.Idle }?.collect() ?: return@launch

        Logger.info("Relaunching ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
        processLauncher.launch(ToolParameters.of(toolInstance))
      }
    }
    return response.canProceed
  }

  override fun isTerminationPurposeEqual(other: ToolTerminator): Boolean {
    // Only another EnterpriseToolTerminator with equal updates counts; the restarter and scope are
    // not compared.
    return other is EnterpriseToolTerminator && updates == other.updates
  }
}
