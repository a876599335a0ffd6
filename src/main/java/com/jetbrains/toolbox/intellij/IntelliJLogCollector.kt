/*
 * Copies an IntelliJ tool's logs for a channel into a target directory. Both methods look up the
 * channel's current tool in the tool manager, turn it into a tool instance and resolve its logs
 * directory. collect also copies the remote-development startup logs stored under the channel id.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.remoteDevStartupLogsDirectory
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import okio.FileSystem
import okio.Path

class IntelliJLogCollector(
    private val toolManager: ToolManager,
    private val fileSystem: FileSystem,
    private val intellijConfigDirectoriesPathResolver: IntellijDirectoriesPathResolver
) : ToolSpecificLogCollector {
    override suspend fun canCollect(channelId: ChannelId): Boolean {
        // A missing channel, a tool that isn't an instance or an unresolved path each give false.
        val tool = toolManager.channelState[channelId]?.value ?: return false
        val logDir = tool.toToolInstanceOrNull()
            ?.let { intellijConfigDirectoriesPathResolver.resolveLogsDirectoryPath(it) }
        return logDir != null && fileSystem.exists(logDir)
    }

    override suspend fun collect(channelId: ChannelId, targetDirectory: Path) {
        val toolInstance = toolManager.channelState[channelId]?.value?.toToolInstanceOrNull() ?: return
        // If no logs path resolves, nothing is copied, not even the startup logs.
        val logDir = intellijConfigDirectoriesPathResolver.resolveLogsDirectoryPath(toolInstance) ?: return
        val remoteDevStartupLogs = remoteDevStartupLogsDirectory / channelId.value
        if (fileSystem.exists(remoteDevStartupLogs)) {
            fileSystem.copyRecursively(remoteDevStartupLogs, targetDirectory / "RemoteDevStartupLogs")
        }
        if (fileSystem.exists(logDir)) {
            // The log files land directly in targetDirectory, beside the RemoteDevStartupLogs
            // subfolder copied above.
            fileSystem.copyRecursively(logDir, targetDirectory)
        }
    }
}
