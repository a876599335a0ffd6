/*
 * Reconfigures all channels through the tool manager once on construction, then queues requested
 * channel IDs in a thread-safe blocking queue and reconfigures each queued channel when
 * synchronize drains it.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.intellij.IntelliJConfigurator
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

class VmOptionsSynchronizerImpl(
  private val toolManager: ToolManager,
  private val configurator: IntelliJConfigurator
) : VmOptionsSynchronizer {
  private val channels: BlockingQueue<ChannelId> = LinkedBlockingQueue()

  init {
    toolManager.reconfigureAll(configurator)
  }

  override fun requestSynchronization(channelId: ChannelId) {
    channels.add(channelId)
  }

  override fun synchronize() {
    // Draining into a set merges equal channel IDs, so repeated requests lead to one
    // reconfiguration per synchronize call.
    val channelsToReconfigure = mutableSetOf<ChannelId>()
    channels.drainTo(channelsToReconfigure)
    channelsToReconfigure.forEach {
      toolManager.reconfigure(it, configurator)
    }
  }
}
