/*
 * Copies a client channel's log directory into a target directory. Both canCollect and collect
 * look up the channel's current state in toolManager and ask logDir for the directory. logDir
 * picks it by tool and build: the resolver's logs directory for the JetBrains Client tool, the
 * logs path from the build's IntelliJ properties for older launchable clients, and a "frontend"
 * subdirectory otherwise. canCollect is true only when that directory exists, and collect returns
 * quietly when state, path or directory is missing.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.clientExtension
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import okio.FileSystem
import okio.Path

class JBClientLogCollector(
  private val toolManager: ToolManager,
  private val clientBuildInfoProvider: ClientBuildInfoProvider,
  private val intellijConfigDirectoriesPathResolver: IntellijDirectoriesPathResolver,
  private val fileSystem: FileSystem
) : ToolSpecificLogCollector {
  /**
   * A build whose major version compares below this, such as "241", takes the build-properties
   * branch; "242" falls through to the frontend branch.
   */
  private val majorVersionWithStandardLogPath = "242"

  override suspend fun canCollect(channelId: ChannelId): Boolean {
    // A missing channel, state or log path makes the chain null, and null == true is false.
    return toolManager.channelState[channelId]?.value?.let { logDir(it)?.let(fileSystem::exists) } == true
  }

  override suspend fun collect(channelId: ChannelId, targetDirectory: Path) {
    val channelState: ChannelState = toolManager.channelState[channelId]?.value ?: return
    val logDir: Path = logDir(channelState) ?: return

    if (!fileSystem.exists(logDir)) {
      return
    }

    // collect rechecks existence itself, so it is harmless when called without canCollect first.
    fileSystem.copyRecursively(logDir, targetDirectory)
  }

  private suspend fun logDir(channelState: ChannelState): Path? {
    return when {
      // This branch is tested first, so the JetBrains Client tool never reaches the launch-command
      // branches below.
      channelState.tool.toolId == WellKnownApplications.jetBrainsClient -> {
        channelState.toToolInstanceOrNull()?.let { toolInstance ->
          intellijConfigDirectoriesPathResolver.resolveLogsDirectoryPath(toolInstance)
        }
      }

      // Clients older than the standard log layout: take the logs directory from the build's IntelliJ properties
      channelState.tool.clientExtension?.clientLaunchCommand != null && channelState.tool.buildNumber.majorVersion < majorVersionWithStandardLogPath -> {
        // A null at any step of this lookup yields no path, so nothing is collected.
        clientBuildInfoProvider.getBuild(
          ToolCounterpart.JBClient(
            build = channelState.tool.buildNumber
          )
        )?.build?.intelliJProperties?.defaultConfigDirectories?.logs?.expanded
      }

      // Newer clients log into the "frontend" subdirectory of the IDE logs directory
      channelState.tool
        .clientExtension?.clientLaunchCommand != null -> {
        // If the channel cannot become a tool instance, the result is null instead of a frontend
        // path.
        channelState.toToolInstanceOrNull()?.let { toolInstance ->
          intellijConfigDirectoriesPathResolver.resolveLogsDirectoryPath(toolInstance)
        }?.resolve("frontend")
      }

      else -> null
    }
  }
}
