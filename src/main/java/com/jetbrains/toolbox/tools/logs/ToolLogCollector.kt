/*
 * Declares a contract for checking whether logs exist for a channel given as a string, and
 * collecting them into a target directory.
 */
package com.jetbrains.toolbox.tools.logs

import okio.Path

interface ToolLogCollector {

  suspend fun canCollect(channelId: String): Boolean

  suspend fun collectLogsForChannel(channelId: String, targetDirectory: Path): Boolean
}
