package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * Queues channels for reconfiguration. If [requestSynchronization] has been called for the same
 * channel more than once since the last [synchronize], the channel is reconfigured only once.
 */
interface VmOptionsSynchronizer {
  fun requestSynchronization(channelId: ChannelId)

  /**
   * Reconfigures the channels queued so far; later requests wait for the next call.
   */
  fun synchronize()
}
