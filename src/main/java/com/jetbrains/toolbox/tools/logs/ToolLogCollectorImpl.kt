/*
 * Routes string channel requests to the first tool-specific collector that accepts the channel,
 * wrapping the string in a new ChannelId for each check.
 */
package com.jetbrains.toolbox.tools.logs

import com.jetbrains.toolbox.tools.model.ChannelId
import okio.Path

internal class ToolLogCollectorImpl(private val toolSpecificCollectors: List<ToolSpecificLogCollector>) :
  ToolLogCollector {
  override suspend fun canCollect(channelId: String): Boolean {
    return toolSpecificCollectors.any { it.canCollect(ChannelId(channelId)) }
  }

  override suspend fun collectLogsForChannel(channelId: String, targetDirectory: Path): Boolean {
    // Collectors are tried in list order and only the first match collects; false means none
    // accepted or the list was empty.
    toolSpecificCollectors.forEach { logCollector ->
      if (logCollector.canCollect(ChannelId(channelId))) {
        logCollector.collect(ChannelId(channelId), targetDirectory)
        return true
      }
    }

    return false
  }
}
