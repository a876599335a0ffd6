package com.jetbrains.toolbox.tools.logs

import okio.Path

interface ToolSpecificLogCollector {

  suspend fun canCollect(channelId: String): Boolean

  /**
   * ToolLogCollectorImpl calls this only after canCollect returned true for the same channelId.
   */
  suspend fun collect(channelId: String, targetDirectory: Path)
}
