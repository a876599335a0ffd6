/*
 * For each channel in the tools model, finds the tracked process without a channel whose key
 * equals the channel's installation directory and injects that channel's id into its state
 * machine; unmatched channels are ignored.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.Companion.ToolProcessImpl
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import okio.Path

internal class ProcsWithoutChannelCollector(private val procsWithoutChannel: Map<Path, ToolProcessImpl>) {

    suspend operator fun invoke(toolsModel: Map<ChannelId, ChannelState>) {
        toolsModel.forEach { (id, model) ->
            procsWithoutChannel[model.channel.installationDirectory]?.stateMachine?.process(ToolProcessEvent.InjectChannelId(id))
        }
    }
}
