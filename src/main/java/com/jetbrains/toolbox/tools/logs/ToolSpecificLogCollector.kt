/*
 * Declares a per-tool collector keyed by typed ChannelId; ToolLogCollectorImpl calls canCollect
 * before it calls collect.
 */
package com.jetbrains.toolbox.tools.logs

import com.jetbrains.toolbox.tools.model.ChannelId
import okio.Path

interface ToolSpecificLogCollector {

  suspend fun canCollect(channelId: ChannelId): Boolean

  suspend fun collect(channelId: ChannelId, targetDirectory: Path)
}
