/*
 * Turns each channel state transition into a pair of tool instances and hands it to
 * VmOptionsUpdater.updateVmOptions.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.flow.FlowCollector

internal class TransitionCollector(private val updater: VmOptionsUpdater) :
    FlowCollector<TransitionEvent<State, ChannelEvent>> {

    override suspend fun emit(event: TransitionEvent<State, ChannelEvent>) {
        val (from, to) = event
        // If either end of the transition has no tool instance, the event is ignored and nothing
        // is written.
        val fromToolInstance = from.toToolInstanceOrNull() ?: return
        val toToolInstance = to.toToolInstanceOrNull() ?: return

        updater.updateVmOptions(fromToolInstance, toToolInstance)
    }
}
